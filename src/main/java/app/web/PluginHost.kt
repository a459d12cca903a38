/*
 * Supplies a plugin with the web view and activity it attaches to.
 */
package app.web

import androidx.appcompat.app.AppCompatActivity
import app.webview.XsWebView

interface PluginHost {
    val webView: XsWebView
    val activity: AppCompatActivity
}

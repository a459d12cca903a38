/*
 * Pairs a pooled XsWebView with its in-use flag and prints as the view.
 */
package app.logging

import app.webview.XsWebView

class PooledWebView(
    var webView: XsWebView,
    var inUse: Boolean
) {
    override fun toString(): String {
        return webView.toString()
    }
}

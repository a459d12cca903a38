/*
 * Supplies the path of a webcache folder under the app's internal files directory.
 */
package app.webview

import com.ixmeto.library.container.DSWebView

class WebCachePathProvider(private val webView: DSWebView) : () -> String {
    override fun invoke(): String {
        return  "${webView.context.filesDir.absolutePath}/webcache"
    }
}

/*
 * A function object that returns the view's InnerJavascriptInterface, built anew on each call.
 */
package app.webview

import com.ixmeto.library.container.DSWebView

class JsBridgeProvider(private val webView: DSWebView) : () -> Any {
    override fun invoke(): Any {
        return webView.InnerJavascriptInterface()
    }
}

/*
 * Passes the wrapped result to the view's dispatchCallback under apiName, with the flag true, then
 * logs the API name and raw result.
 */
package app.webview

import app.callback.ResultCallback
import app.logging.XsLogger
import com.ixmeto.library.container.DSWebView

class ApiReplyCallback(
    private val webView: DSWebView,
    private val apiName: String
) : ResultCallback<Any?> {
    override fun onResult(result: Any?) {
        webView.dispatchCallback(apiName, webView.wrapResult(result), true)
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} api cb:$apiName-$result")
    }
}

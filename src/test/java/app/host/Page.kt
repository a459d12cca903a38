package app.host

import android.os.Looper
import app.webview.XsWebView
import org.robolectric.Shadows.shadowOf

/** What a page does with the web view: calls the `_dsbridge` object that the view registered. */
class Page(val webView: XsWebView) {

    val inner = shadowOf(webView.view as android.webkit.WebView)
    private var callbacks = 0

    /** The callback name of the last call, as the page's DSBridge script names it. */
    var callback = ""
        private set

    /** Calls `namespace.method` with [data] as a page's DSBridge script would; returns the bridge's answer. */
    fun call(method: String, data: String = "{}"): String {
        callback = "dscb${callbacks++}"
        val bridge = inner.getJavascriptInterface("_dsbridge")
        val answer = bridge.javaClass.getMethod("call", String::class.java, String::class.java)
            .invoke(bridge, method, "{\"data\":$data,\"_dscbstub\":\"$callback\"}") as String
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    /** The script the web view was last asked to evaluate. */
    val lastScript: String? get() = inner.lastEvaluatedJavascript

    /** The JSON answer that the last call's callback was handed. */
    val answer: String
        get() = lastScript!!.removePrefix("$callback({\"code\":0,\"data\":").substringBeforeLast("}.data);")
}

package app.host

import android.os.Looper
import app.webview.XsWebView
import org.robolectric.Shadows.shadowOf

/** What a page does with the web view: calls the `_dsbridge` object that the view registered. */
class Page(private val webView: XsWebView) {

    private val inner = shadowOf(webView.view as android.webkit.WebView)
    private var callbacks = 0

    /** Calls `namespace.method` with [data] as a page's DSBridge script would; returns the callback's name. */
    fun call(method: String, data: String = "{}"): String {
        val name = "dscb${callbacks++}"
        val bridge = inner.getJavascriptInterface("_dsbridge")
        bridge.javaClass.getMethod("call", String::class.java, String::class.java)
            .invoke(bridge, method, "{\"data\":$data,\"_dscbstub\":\"$name\"}")
        shadowOf(Looper.getMainLooper()).idle()
        return name
    }

    /** The script the web view was last asked to evaluate. */
    val lastScript: String? get() = inner.lastEvaluatedJavascript
}

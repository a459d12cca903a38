/*
 * Runs a named JavaScript callback with a result, wrapped as {code:0,data:result}. When
 * callbackName is null nothing runs, and exceptions thrown while building the JSON are printed.
 */
package app.webview

import app.callback.ResultCallback
import com.ixmeto.library.container.DSWebView
import org.json.JSONObject

class JsCallbackEvaluator(
    private val callbackName: String?,
    private val webView: DSWebView
) : ResultCallback<Any?> {
    override fun onResult(result: Any?) {
        try {
            val ret = JSONObject()
            ret.put("code", 0)
            ret.put("data", result)
            callbackName?.let {
                // For name cb the script is cb({"code":0,"data":…}.data);delete window.cb, so the
                // global is removed after its one call.
                val script = String.format("%s(%s.data);", it, ret.toString()) + "delete window." + it
                webView.evaluateJavascript(script, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

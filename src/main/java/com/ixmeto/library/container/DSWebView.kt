/*
 * Turns the web view into a DSBridge-style bridge. Page calls enter InnerJavascriptInterface,
 * which picks a plugin from pluginMap by namespace and invokes its annotated method by reflection,
 * passing a reply callback. Events from native code go out through callHandler and wait in
 * pendingEvents until the page's script calls `_dsb.dsinit`; each load or reload starts a new
 * queue.
 */
package com.ixmeto.library.container

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.logging.JsonUtils
import app.logging.XsLogger
import app.util.runOnMainThread
import app.web.PluginLifecycle
import app.webview.ApiReplyCallback
import app.webview.JsBridgeProvider
import app.webview.JsCallbackEvaluator
import app.webview.WebCachePathProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.smtt.sdk.WebView

/**
 * The bridge base of the web view chain, on the DSBridge protocol: a page calls
 * `_dsbridge.call("namespace.method", '{"data":{…},"_dscbstub":"dscbN"}')`, the plugin registered
 * under the namespace answers through the callback, and native events reach the page through
 * `window._handleMessageFromNative`.
 */
open class DSWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    /** The attached plugins by their pluginName. */
    val pluginMap: MutableMap<String, PluginLifecycle> = linkedMapOf()

    val serviceLoader: Iterable<PluginLifecycle> get() = pluginMap.values

    /**
     * These are declared before the init block, so the lazy holders exist when init reads them;
     * each value is built from this view on first access.
     */
    private val javascriptInterface by lazy(JsBridgeProvider(this))
    private val appCachePath by lazy(WebCachePathProvider(this))
    /**
     * Counts up for each callHandler message, so the first message carries callbackId 1.
     */
    private var callId = 0

    /** Events sent before the page's bridge called `_dsb.dsinit`; null once it has. */
    private var pendingEvents: MutableList<String>? = mutableListOf()

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setAppCachePath(appCachePath)
        addJavascriptInterface(javascriptInterface, "_dsbridge")
    }

    inner class InnerJavascriptInterface {
        @JavascriptInterface
        fun call(methodName: String, argStr: String): String {
            // Example: "a.b.open" gives namespace "a.b" and method "open"; a name without a dot
            // gives namespace "" and the whole name as the method.
            val namespace = methodName.substringBeforeLast('.', "")
            val method = methodName.substringAfterLast('.')
            // Arguments that are not a JSON object become an empty object, so a handler always
            // gets non-null data.
            val args = try {
                JsonParser.parseString(argStr).asJsonObject
            } catch (e: Exception) {
                JsonObject()
            }
            val data = args.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            val callbackName = args.get("_dscbstub")?.takeIf { it.isJsonPrimitive }?.asString
            val callback: ResultCallback<Any?> =
                if (callbackName != null) ApiReplyCallback(this@DSWebView, callbackName)
                else JsCallbackEvaluator(null, this@DSWebView)
            if (namespace == "_dsb") return callInternal(method, data, callback)
            val plugin = pluginMap[namespace] ?: return notFound(methodName)
            // Only public methods are searched. The first one with this name, @JavascriptInterface
            // and a parameter list of (JsonObject, ResultCallback) or (ResultCallback) wins, and
            // anything else counts as not found.
            val handler = plugin.javaClass.methods.firstOrNull {
                it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) &&
                        (it.parameterTypes.contentEquals(arrayOf(JsonObject::class.java, ResultCallback::class.java)) ||
                                it.parameterTypes.contentEquals(arrayOf(ResultCallback::class.java)))
            } ?: return notFound(methodName)
            try {
                // Reflection wraps a handler's exception in InvocationTargetException, so the log
                // shows its cause. Code 0 only means the handler ran; its answer goes through the
                // callback.
                if (handler.parameterCount == 2) handler.invoke(plugin, data, callback) else handler.invoke(plugin, callback)
            } catch (e: Exception) {
                XsLogger.logError("DSWebView call $methodName failed: ${e.cause ?: e}")
                return "{\"code\":-1}"
            }
            return "{\"code\":0}"
        }
    }

    private fun notFound(methodName: String): String {
        XsLogger.logError("DSWebView no handler for $methodName")
        return "{\"code\":-1}"
    }

    /** The bridge's own namespace, which the page's DSBridge script calls. */
    private fun callInternal(method: String, data: JsonObject, callback: ResultCallback<Any?>): String {
        when (method) {
            "dsinit" -> runOnMainThread {
                val events = pendingEvents
                pendingEvents = null
                events?.forEach { evaluateJavascript(it, null) }
            }
            "hasNativeMethod" -> {
                val name = data.get("name")?.asString.orEmpty()
                // Splits the queried name the same way call does, and answers true when the plugin
                // has a public annotated method of that name.
                val plugin = pluginMap[name.substringBeforeLast('.', "")]
                val found = plugin?.javaClass?.methods?.any {
                    it.name == name.substringAfterLast('.') && it.isAnnotationPresent(JavascriptInterface::class.java)
                } == true
                return wrapResult(found)
            }
            "returnValue" -> {}
            else -> return notFound("_dsb.$method")
        }
        return "{\"code\":0}"
    }

    /** `{"code":0,"data":<result as JSON>}`, the answer a page's callback unwraps. */
    fun wrapResult(result: Any?): String = "{\"code\":0,\"data\":${JsonUtils.toJson(result).ifEmpty { "null" }}}"

    /** Calls the page's callback with the answer's data, then removes it when [complete]. */
    fun dispatchCallback(callbackName: String, json: String, complete: Boolean) {
        // Example: callback "dscb3" with json {"code":0,"data":5} runs
        // dscb3({"code":0,"data":5}.data);delete window.dscb3.
        var script = "$callbackName($json.data);"
        if (complete) script += "delete window.$callbackName"
        runOnMainThread { evaluateJavascript(script, null) }
    }

    /** Sends a native event to the page's handler named [method]. */
    fun callHandler(method: String, args: Array<out Any?>) {
        val message = JsonObject().apply {
            addProperty("method", method)
            addProperty("callbackId", ++callId)
            addProperty("data", JsonUtils.toJson(args))
        }
        val script = "window._handleMessageFromNative($message)"
        runOnMainThread {
            pendingEvents?.add(script) ?: evaluateJavascript(script, null)
        }
    }

    override fun loadUrl(url: String?) {
        // A new load starts an empty queue, so later events wait for the new page's dsinit.
        pendingEvents = mutableListOf()
        super.loadUrl(url)
    }

    override fun loadUrl(url: String?, extraHeaders: Map<String, String>?) {
        pendingEvents = mutableListOf()
        super.loadUrl(url, extraHeaders)
    }

    override fun reload() {
        pendingEvents = mutableListOf()
        super.reload()
    }
}

/*
 * Collects debugging data reported by injected page scripts into one DebugSession per loaded page,
 * and exposes that session through an H5 debug panel. onPageLoad creates the session, onPause
 * injects the four SDK scripts and registers the panel item, and the @JavascriptInterface handlers
 * fill the session's log, network, performance and storage data while it exists. onResume clears
 * the session and drops it, so handlers ignore reports until the next onPageLoad with a non-empty
 * URL. Log and network lists are trimmed from the front to stay near MAX_ELEMENT_COUNT.
 */
package app.normetra

import android.text.TextUtils
import android.webkit.JavascriptInterface
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.entity.BaseResult
import app.web.BasePlugin
import app.callback.ResultCallback
import app.core.DebugConfig
import app.normetra.session.DebugSession
import app.logging.GlogManager
import app.logging.XsLogger
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * desc : JS交互
 */
class NormeTraBridge : BasePlugin() {

    override val pluginName: String get() {
        return "XSDebugApi"
    }

    /**
     * Null until a page with a non-empty URL loads; every reporting handler below does nothing
     * while it is null.
     */
    private var entity: DebugSession? = null

    override fun onPageLoad(url: String) {
        var curUrl = url
        if (curUrl.isNotEmpty()) {
            XsLogger.logInfo("${XsLogger.simpleNameOf(this)} initLoading")
            // A new session replaces any previous one, so earlier collected data is no longer
            // reachable through this bridge.
            entity = DebugSession(curUrl)
        }
    }

    /**
     * Reads a whole asset as UTF-8 text for injection, sizing the buffer from available(); an
     * IOException is printed and yields an empty string, which then gets evaluated as an empty
     * script.
     */
    fun readAsset(path: String): String {
        var inputStream: InputStream? = null
        return try {
            inputStream = DebugConfig.instance.application.assets.open(path)
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            String(buffer, Charsets.UTF_8)
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        } finally {
            inputStream?.close()
        }
    }

    override fun onPause() {
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} canInject")
        // Injection and panel registration happen only after onPageLoad has created a session.
        if (null != entity) {
            webView.evaluateJavascript(readAsset("XsLogSDK.js")) { }
            webView.evaluateJavascript(readAsset("XsPerformanceSDK.js")) { }
            webView.evaluateJavascript(readAsset("XsNetworkSDK.js")) { }
            webView.evaluateJavascript(readAsset("XsStorageSDK.js")) { }
            webView.console?.apply {
                // The panel item keeps this same session object, so later clears in onResume are
                // visible in the panel.
                val panelItem = NormeTraPanelItem(entity!!)
                // 同类面板只添加一次
                if (extraFuns.none { it.javaClass.simpleName == panelItem.javaClass.simpleName }) {
                    extraFuns += panelItem
                }
            }

        }
    }

    @JavascriptInterface
    fun log(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val method = params["method"]?.asString ?: ""
        val args = params["args"]?.asString ?: ""
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())

        entity?.run {
            val item = DebugSession.LogElement(method, args, time)
            // Entries whose content contains the quoted [system] marker are neither written to the
            // log file nor kept.
            if (item.content.contains("\"[system]\"").not()) {
                GlogManager.writeLog(logTag, item.toString())
                // Trimming happens before appending and only when size exceeds the limit: at 1000
                // nothing is removed and the list grows to 1001, after which each add removes the
                // oldest and stays at 1001.
                if (this.logElements.size > MAX_ELEMENT_COUNT) {
                    this.logElements.removeAt(0)
                }
                this.logElements += item
            }
        }
    }

    @JavascriptInterface
    fun network(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val id = params["id"]?.asString ?: ""
        val networkObj = params["data"]?.asJsonObject ?: JsonObject()
        val url = networkObj["url"]?.asString ?: ""
        val method = networkObj["method"]?.asString ?: ""
        val readyState = networkObj["readyState"]?.asString ?: ""
        val status = networkObj["status"]?.asString ?: ""
        val startTime = networkObj["startTime"]?.asString ?: ""
        // Header, body and response fields use toString(), so they are kept as serialized JSON
        // text rather than unwrapped primitives.
        val requestHeader = networkObj["requestHeader"]?.toString() ?: ""
        val postData = networkObj["postData"]?.toString() ?: ""
        val costTime = networkObj["costTime"]?.asString ?: ""
        val header = networkObj["header"]?.toString() ?: ""
        val response = networkObj["response"]?.toString() ?: ""
        entity?.run {
            val item = DebugSession.NetElement(id, url, method, readyState, status, startTime
                    , requestHeader, postData, costTime, header, response)
            GlogManager.writeLog(netTag, item.toString())
            // A report whose id is already stored replaces that entry in place, so successive
            // state updates for one request occupy a single slot.
            val index = this.netElements.indexOfFirst {
                TextUtils.equals(it.id, item.id)
            }

            if (index != -1) {
                this.netElements[index] = item
            } else {
                // New ids use the same trim-then-append rule as the log list, capping it at 1001
                // entries.
                if (this.netElements.size > MAX_ELEMENT_COUNT) {
                    this.netElements.removeAt(0)
                }
                this.netElements += item
            }
        }
    }

    @JavascriptInterface
    fun performance(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val url = params["url"]?.asString ?: ""
        val navigationStart = params["navigationStart"]?.asString ?: ""
        val navigation = params["navigation"]?.asString ?: ""
        val dns = params["dns"]?.asString ?: ""
        val tcp = params["tcp"]?.asString ?: ""
        val request = params["request"]?.asString ?: ""
        val response = params["response"]?.asString ?: ""
        val domComplete = params["domComplete"]?.asString ?: ""
        val loadEvent = params["loadEvent"]?.asString ?: ""
        val total = params["total"]?.asString ?: ""

        entity?.run {
            val item = DebugSession.PerformanceElement(url, navigationStart, navigation, dns, tcp, request, response, domComplete, loadEvent, total)
            GlogManager.writeLog(performanceTag, item.toString())
            // Only the latest performance report is kept; each call overwrites the previous one.
            this.performance = item
        }
    }

    @JavascriptInterface
    fun storage(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val storageList = params["list"]?.asJsonArray ?: JsonArray()

        val activity = activity
        // Reports are ignored unless the hosting activity is a MiniProgramActivity.
        if (activity !is MiniProgramActivity) {
            return
        }
        entity?.run {
            // Each report is a full snapshot: the list is cleared and rebuilt, and any field that
            // is missing or not a JSON primitive becomes an empty string.
            this.storageElements.run { clear() }
            storageList.forEach {
                val type = (it.asJsonObject["type"] as? JsonPrimitive)?.asString ?: ""
                val name = (it.asJsonObject["name"] as? JsonPrimitive)?.asString ?: ""
                val value = (it.asJsonObject["value"] as? JsonPrimitive)?.asString ?: ""

                val item = DebugSession.StorageElement(type, name, value)
                GlogManager.writeLog(storageTag, item.toString())

                this.storageElements += item
            }
        }
    }

    @JavascriptInterface
    fun uploadLog(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        GlogManager.uploadLogs(true)
        // The JS caller gets flag success, code 0 and this message right after the upload is
        // started.
        val (flag, msg) = "success" to "成功"
        callBack.onResult(BaseResult(Unit, flag, 0, msg))
    }

    override fun onResume() {
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onDetach")
        entity?.run {
            logElements.clear()
            netElements.clear()
            // Performance is reset to a default element rather than null, so readers never see a
            // missing value.
            performance = DebugSession.PerformanceElement()
            storageElements.clear()
        }
        entity = null
    }

    companion object {
        const val MAX_ELEMENT_COUNT = 1000
    }
}

/*
 * Exposes push setup to a web page. initPush picks a server base URL, stores it in PushConfig and
 * starts the XsPush singleton, and bindUser and unbindUser then post the user's ids to that URL.
 * All results go back through the page's ResultCallback, with code 0 for success and -1 for
 * failure. Event delivery takes two steps: onDetach prepares a lazy job that forwards XsPush
 * events to the page, registerPushListener starts it, and onResume cancels and drops it.
 * PushConfig is process-wide state, so initPush must run before bind or unbind can report
 * anything.
 */
package app.push

import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.callback.ResultCallback
import app.logging.AppInfoUtils
import app.logging.JsonUtils
import app.web.BasePlugin
import app.web.PluginHost
import app.webview.XsWebView
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import plugin.push.PushConfig
import plugin.push.XsPush
import push.common.EventReporter
import push.common.PushLog
import push.common.PushPrefs
import push.report.DeviceReporter

class PushApi : BasePlugin() {
    /**
     * These are the server roots for the four env values. initPush copies one into
     * PushConfig.baseUrl and report paths are appended to it, so each root ends with a slash.
     */
    private val releaseBaseUrl = "https://push.example/"
    private val preBaseUrl = "https://push-pre.example/"
    private val testBaseUrl = "http://push-test.example/"
    private val uatBaseUrl = "http://push-uat.example/"

    override val pluginName: String = "XSPushApi"

    /**
     * This is the lazy job built in onDetach. It does nothing until registerPushListener joins it,
     * and onResume cancels and clears it.
     */
    private var resumeJob: Job? = null
    /** The page's event collection; a new registration replaces it. */
    private var eventsJob: Job? = null

    @JavascriptInterface
    fun initPush(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val appId = params.get("appId")?.asString // 推送 sdk 的app_id (必填字段)
        val isRelease = params.get("isRelease")?.asBoolean ?: true // 默认用线上环境
        val env = params.get("env")?.asString ?: "" // release、pre、test、uat，为空时用 isRelease 的配置

        if (appId.isNullOrEmpty()) {
            val msg = "调用失败，appId 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }

        // isRelease only chooses between release and uat, and a non-empty env overrides it. For
        // example, isRelease=false with env="pre" ends at preBaseUrl, while env="prod" fails the
        // call before any config is touched.
        var itemUrl = if (isRelease) releaseBaseUrl else uatBaseUrl

        if (env.isNotEmpty()) {
            val baseUrl = when (env) {
                "release" -> releaseBaseUrl
                "pre" -> preBaseUrl
                "test" -> testBaseUrl
                "uat" -> uatBaseUrl
                else -> {
                    val msg = "调用失败，env 传值范围不正确，请传 release、pre、test、uat 中的一个"
                    callBack.onResult(BaseResult(null, "fail", -1, msg))
                    return
                }
            }
            itemUrl = baseUrl
        }

        val context = appContext
        val versionName = AppInfoUtils.getVersionName(appContext)

        val xsPush = XsPush.getInstance()

        if ("".isNotBlank()) {
            PushConfig.deviceId = ""
        }

        // bindUser and unbindUser read baseUrl later to build their report URLs.
        if (itemUrl.isNullOrBlank()) {
            PushConfig.baseUrl = "https://push.example/"
        } else {
            PushConfig.baseUrl = itemUrl
        }

        // 兼容初始化失败情况
        try {
            // Success is reported only if both init and the device report return without throwing.
            // Any exception is toasted, printed and sent to the page as a fail result carrying its
            // message.
            xsPush.init(context, appId, versionName, "", "")

            // A missing client id is reported as an empty string.
            val clientId = PushPrefs.sharedPreferences.getString("flutter.key_push_client_id", "")
            DeviceReporter.reportDevice(context, clientId ?: "")
        } catch (e: Exception) {
            Toast.makeText(
                context, e.message.toString(), Toast.LENGTH_SHORT
            ).show()
            e.printStackTrace()
            // A failed init is reported to the page as well as toasted.
            callBack.onResult(BaseResult(null, "fail", -1, e.message.toString()))
            return
        }

        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    override fun onDetach(plugin: PluginHost) {
        // CoroutineStart.LAZY keeps the block from running here. It starts only when
        // registerPushListener joins it, and onResume cancels it.
        resumeJob = mainScope.launch(start = CoroutineStart.LAZY) {
            val webView = plugin.webView
            // The collection is launched into the activity's lifecycleScope, not as a child of
            // resumeJob, so it ends with that scope, or when a later registration replaces it.
            eventsJob?.cancel()
            // Each event's method names the page handler and its data becomes the payload, so
            // events go straight to JavaScript through sendSuccess.
            eventsJob = XsPush.getInstance().events
                .onEach { event -> sendSuccess(webView, event.method, event.data) }
                .launchIn(activity.lifecycleScope)
        }
    }

    @JavascriptInterface
    fun registerPushListener(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // Calling join starts a lazy job, and the join runs in its own coroutine. The page
        // therefore gets success at once, even when no job is pending.
        mainScope.launch { resumeJob?.join() }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    override fun onResume() {
        // This cancel stops only a collection that has not yet been launched. An eventsJob that is
        // already running lives in lifecycleScope and keeps going.
        resumeJob?.cancel()
        resumeJob = null
    }

    @JavascriptInterface
    fun bindUser(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val userId = params.get("userId")?.asString
        val bizType = params.get("bizType")?.asString
        val token = params.get("token")?.asString

        if (userId.isNullOrEmpty()) {
            val msg = "调用失败，userId 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }
        if (bizType.isNullOrEmpty()) {
            val msg = "调用失败，bizType 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }
        if (token.isNullOrEmpty()) {
            val msg = "调用失败，token 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }

        // Without init, the call only logs an error and reports nothing, and the page is still
        // told success at the end.
        if (!XsPush.getInstance().initialized) {
            PushLog.logError("you must call 'initPushSDK' before 'bindUser'")
        } else {
            if (userId == null || bizType == null || token == null) {
                PushLog.logError("bindUser: userId，bizType，token cannot be null!!!")
            } else {

                // 先绑定，后解绑的时候放心取使用
                PushConfig.getDeviceInfo().userId = userId
                PushConfig.getDeviceInfo().bizType = bizType
                PushConfig.getDeviceInfo().token = token

                // 绑定
                val bindParams = HashMap<String, String>()
                bindParams["deviceId"] = PushConfig.deviceId
                bindParams["pushAppId"] = PushConfig.getDeviceInfo().appId
                bindParams["userId"] = userId
                bindParams["bizType"] = bizType
                bindParams["token"] = token
                EventReporter.report(PushConfig.baseUrl + "report/device/bind", bindParams)
            }
        }

        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    @JavascriptInterface
    fun unbindUser(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val userId = params.get("userId")?.asString
        val bizType = params.get("bizType")?.asString
        val token = params.get("token")?.asString

        if (userId.isNullOrEmpty()) {
            val msg = "调用失败，userId 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }
        if (bizType.isNullOrEmpty()) {
            val msg = "调用失败，bizType 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }
        if (token.isNullOrEmpty()) {
            val msg = "调用失败，token 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }

        if (!XsPush.getInstance().initialized) {
            PushLog.logError("you must call 'initPushSDK' before 'unbindUser'")
        } else {
            // Values from the page take precedence, and the device info stored by bindUser fills
            // in only a null.
            val finalUserId = userId ?: PushConfig.getDeviceInfo().userId
            val finalBizType = bizType ?: PushConfig.getDeviceInfo().bizType
            val finalToken = token ?: PushConfig.getDeviceInfo().token

            val bindParams = HashMap<String, String>()
            bindParams["deviceId"] = PushConfig.deviceId
            bindParams["pushAppId"] = PushConfig.getDeviceInfo().appId
            bindParams["userId"] = finalUserId
            bindParams["bizType"] = finalBizType
            bindParams["token"] = finalToken
            // This sends the same five fields as bindUser, to the unbind path under the same base
            // URL.
            EventReporter.report(PushConfig.baseUrl + "report/device/unbind", bindParams)

            // 解绑之后清空缓存的 clientId
            PushPrefs.editor.putString("flutter.key_push_client_id", "")
                .commit()
        }

        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * Wraps the payload in a success BaseResult with code 0, serializes it with JsonUtils and
     * hands it to the page handler named callbackId. Because the work is launched into mainScope,
     * callers do not wait for delivery.
     */
    private fun sendSuccess(
        webView: XsWebView,
        callbackId: String,
        payload: Map<String, String>
    ) {
        mainScope.launch {
            val json =
                JsonUtils.toJson(BaseResult(payload, "success", 0, "成功"))
            webView.callHandler(callbackId, arrayOf<Any>(json))
        }
    }
}

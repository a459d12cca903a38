/*
 * Exposes app and mini-program controls to JavaScript in a web view: debug mode, module info,
 * update checks, restart and exit, back-navigation toggling, and opening other mini programs.
 * Every method runs its work inside runOnMainThread, reads optional fields from the params
 * JsonObject with fixed defaults, acts on the plugin's webView, activity or the DebugConfig
 * singleton, and answers through the callback with a BaseResult. Successful calls answer with
 * "success" and code 0, and the only failure answer is getModuleInfo's "fail" with code -1. The
 * class keeps no state of its own; all of it lives in the web view, the activity and the debug
 * settings.
 */
package app.jsapi

import android.webkit.JavascriptInterface
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.offlinemodule.LoadMode
import app.mode.NetworkMode
import app.web.BasePlugin
import app.callback.ResultCallback
import app.core.DebugConfig
import app.logging.JsonUtils
import com.google.gson.JsonObject
import app.util.runOnMainThread
import com.blankj.utilcode.util.AppUtils
import org.json.JSONObject

class MiniProgramApi:BasePlugin() {

    /**
     * 设置是否调试模式
     */
    @JavascriptInterface
    fun enableDebug(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            // A missing "enable" key counts as false, so a call with empty params turns debug off.
            val enable = params.get("enable")?.asBoolean ?: false
            // Settings are saved only when the requested value differs from the current one; the
            // second argument passed is always false here.
            if (enable != DebugConfig.instance.isDebugEnabled()) {
                DebugConfig.instance.saveDebugSettings(enable, false)
            }

            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    @JavascriptInterface
    fun isDebug(params: JsonObject, callBack: ResultCallback<BaseResult<Map<String, Any>>>) {
        runOnMainThread {
            // The debug flag is returned as a one-entry map, for example {"isDebug": true}.
            val result = HashMap<String, Any>()
            result["isDebug"] = DebugConfig.instance.isDebugEnabled()
            callBack.onResult(BaseResult(result, "success", 0, "成功"))
        }
    }

    @JavascriptInterface
    fun getModuleInfo(params: JsonObject, callBack: ResultCallback<BaseResult<Map<String, Any>>>) {
        runOnMainThread {
            val moduleInfo = webView.moduleInfo
            if (moduleInfo != null) {
                // The module info is serialized to JSON and parsed back into a map so the page
                // gets plain key/value data rather than the object itself.
                val moduleInfoJsonStr = JsonUtils.toJson(moduleInfo)
                val moduleInfos = JsonUtils.toMap(JSONObject(moduleInfoJsonStr))
                callBack.onResult(BaseResult(moduleInfos, "success", 0, "成功"))
            } else {
                // With no module info the call still answers, with data null and code -1.
                callBack.onResult(BaseResult(null, "fail", -1, "当前离线包 info 为 null"))
            }
        }
    }

    @JavascriptInterface
    fun checkUpdate(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            // Loading uses the configured load mode; when moduleContext is null nothing loads, yet
            // the page is still told success.
            webView.moduleContext?.load(webView.offlineConfig.loadMode)
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    @JavascriptInterface
    fun rebootApp(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
            // The result is sent before the relaunch runs, so it goes out even if that call never
            // returns.
            AppUtils.relaunchApp(true)
        }
    }

    @JavascriptInterface
    fun rebootMiniProgram(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            // The page controller is released only if one exists; success is reported either way.
            webView.pageController?.release()
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    @JavascriptInterface
    fun exitMiniProgram(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            // The activity is finished before the result is sent, so the callback runs after
            // finish has been requested.
            activity.finish()
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    @JavascriptInterface
    fun exitApp(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
            // The success result is sent first, so the page hears back before the exit runs.
            AppUtils.exitApp()
        }
    }

    @JavascriptInterface
    fun navigateBackEnable(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            // Unlike enableDebug, a missing "enable" here defaults to true, so an empty call sets
            // pageController.enabled to true.
            val enable = params.get("enable")?.asBoolean ?: true
            webView.pageController?.enabled = enable
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    @JavascriptInterface
    fun redirectToMiniProgram(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            // The current activity is finished first and then passed to navigate, so the current
            // mini program does not stay open beneath the new one.
            activity.finish()
            val moduleId = params.get("moduleId")?.asString ?: ""
            val path = params.get("path")?.asString ?: ""
            val env = params.get("env")?.asString ?: ""
            val version = params.get("version")?.asString ?: ""
            val showLoading = params.get("showLoading")?.asBoolean ?: false
            val showToolBar = params.get("showToolBar")?.asBoolean ?: false
            // Mode strings are matched exactly: a missing mode gives OFFLINE, while any unknown
            // string, such as "offline" in lower case, gives AUTO.
            val mode = when (params.get("mode")?.asString ?: "OFFLINE") {
                "OFFLINE" -> NetworkMode.OFFLINE
                "AUTO" -> NetworkMode.AUTO
                "ONLINE" -> NetworkMode.ONLINE
                else -> NetworkMode.AUTO
            }
            // Only "local" selects LOCAL_FIRST; a missing or unknown value falls back to
            // REMOTE_FIRST.
            val offlineLoadType = when (params.get("offlineLoadType")?.asString ?: "remote") {
                "local" -> LoadMode.LOCAL_FIRST
                "remote" -> LoadMode.REMOTE_FIRST
                else -> LoadMode.REMOTE_FIRST
            }
            val orientationStr = params.get("orientation")?.asString ?: ""
            // navigate may return null, in which case nothing is subscribed; the page is told
            // success either way.
            MiniProgramActivity.navigate(activity, moduleId, path, env, version, mode, offlineLoadType, showToolBar = showToolBar, showLoading = showLoading, orientation = orientationStr)?.subscribe()
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    @JavascriptInterface
    fun navigateToMiniProgram(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            // The same fields and defaults as redirectToMiniProgram are read, but the current
            // activity is left open, so the new mini program opens on top of it.
            val moduleId = params.get("moduleId")?.asString ?: ""
            val path = params.get("path")?.asString ?: ""
            val env = params.get("env")?.asString ?: ""
            val version = params.get("version")?.asString ?: ""
            val showLoading = params.get("showLoading")?.asBoolean ?: false
            val showToolBar = params.get("showToolBar")?.asBoolean ?: false
            val mode = when (params.get("mode")?.asString ?: "OFFLINE") {
                "OFFLINE" -> NetworkMode.OFFLINE
                "AUTO" -> NetworkMode.AUTO
                "ONLINE" -> NetworkMode.ONLINE
                else -> NetworkMode.AUTO
            }
            val offlineLoadType = when (params.get("offlineLoadType")?.asString ?: "remote") {
                "local" -> LoadMode.LOCAL_FIRST
                "remote" -> LoadMode.REMOTE_FIRST
                else -> LoadMode.REMOTE_FIRST
            }
            val orientationStr = params.get("orientation")?.asString ?: ""
            MiniProgramActivity.navigate(activity, moduleId, path, env, version, mode, offlineLoadType, showToolBar = showToolBar, showLoading = showLoading, orientation = orientationStr)?.subscribe()
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    @JavascriptInterface
    fun switchMiniProgramEnv(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            val moduleId = params.get("moduleId")?.asString ?: ""
            val path = params.get("path")?.asString ?: ""
            val env = params.get("env")?.asString ?: ""
            val version = params.get("version")?.asString ?: ""
            // Only the four identity fields are read here; the mode is fixed to OFFLINE and the
            // other navigate options keep their defaults.
            MiniProgramActivity.navigate(activity, moduleId, path, env, version, NetworkMode.OFFLINE)?.subscribe()

            // setResult is called before finish so that whatever started this activity receives
            // this result code when it closes.
            activity.setResult(-999888)
            activity.finish()
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    /**
     * The getter returns the same constant name on every call.
     */
    override val pluginName: String get() {
        return "XSMiniProgramApi"
    }
}

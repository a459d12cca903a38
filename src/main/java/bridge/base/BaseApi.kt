/*
 * Gives JavaScript general facts about the host and a few actions: a runtime marker, a system-info
 * map, page reload, an update check and closing the host activity. Each method answers through its
 * callback with a BaseResult holding status success and code 0; none of them sends a fail result.
 * Sizes in the system info are divided by the display density, so the page gets
 * density-independent values rather than pixels.
 */
package bridge.base

import android.annotation.SuppressLint
import android.os.Build
import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.callback.callback
import app.web.BasePlugin
import com.gyf.immersionbar.ImmersionBar
import app.logging.AppInfoUtils
import app.logging.DisplayUtils
import app.update.UpdateChannel
import app.update.VersionChecker
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.Locale

class BaseApi : BasePlugin() {
    override val pluginName = "XSBaseApi"

    @JavascriptInterface
    fun getRuntime(callBack :ResultCallback<BaseResult<Map<String, Any>>>){
        val map: MutableMap<String, Any> = HashMap()
        // Lets the page detect that it runs inside this host; the map holds only this key.
        map["isXs"] = true
        callBack.callback(BaseResult(map, "success", 0, "成功"))
    }
    @SuppressLint("HardwareIds")
    @JavascriptInterface
    fun getSystemInfo(callBack :ResultCallback<BaseResult<Map<String, Any>>>){
        
        val map: MutableMap<String, Any> = HashMap()
        map["brand"] = Build.BRAND
        map["model"] = Build.MODEL
        map["pixelRatio"] =
            DisplayUtils.getDensity(appContext)
        // Width and height are truncated after the division: 1080 px at density 2.75 is 392.7,
        // which is sent as 392.
        map["screenWidth"] =
            //应该算屏幕宽度的
            (appContext.resources.displayMetrics.widthPixels / DisplayUtils.getDensity(appContext)).toInt()
        map["screenHeight"] =
            (appContext.resources.displayMetrics.heightPixels / DisplayUtils.getDensity(
                appContext
            )).toInt()
        val statusBarHeight = ImmersionBar.getStatusBarHeight(activity)
        // Bar heights are rounded to the nearest value instead: 74 px at density 2.75 is 26.9, and
        // adding 0.5 before truncating sends 27.
        map["statusBarHeight"] =
            (statusBarHeight / DisplayUtils.getDensity(appContext) + .5f).toInt()
        val bottomSafeHeight = ImmersionBar.getNavigationBarHeight(activity)
        map["bottomSafeHeight"] =
            (bottomSafeHeight / DisplayUtils.getDensity(appContext) + .5f).toInt()

       val language = Locale.getDefault().language
        map["language"] = language
        map["appVersion"] = AppInfoUtils.getVersionName(appContext)
        map["appVersionCode"] = AppInfoUtils.getVersionCode(appContext).toString()
        map["appName"] = AppInfoUtils.getAppName(appContext)
        val packageName = appContext.packageName
        map["appId"] = packageName
        val version: String = Build.VERSION.RELEASE
        map["systemVersion"] = version
        map["platform"] = "Android"
        map["apiVersion"] = "1.1.0"
        map["apiRealVersion"] = "3.2.24"
        // isX5 is true only when the web view has an X5 extension object.
        map["isX5"] = webView.x5WebViewExtension != null
        map["userAgent"] = webView.settings.userAgentString
        // From Android O on, the serial is not read and the string unknown is sent; older versions
        // send Build.SERIAL.
        val sn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) "unknown" else Build.SERIAL
        map["sn"] = sn
        

        callBack.callback(BaseResult(map, "success", 0, "成功"))
    }

    @JavascriptInterface
    fun reload(callBack: ResultCallback<BaseResult<Unit>>){
        // The reload is launched on mainScope, so the success callback below can fire before the
        // page has reloaded.
        mainScope.launch {
            webView.reload()
        }

        callBack.callback(BaseResult(Unit, "success", 0, "成功"))
    }

    @JavascriptInterface
    fun upgrade(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>){

        // Missing fields get defaults: this app's package name, a user-initiated check, empty gray
        // parameters and MELONS mode.
        val appId = params.get("appId")?.asString ?: appContext.packageName
        val initiative = params.get("initiative")?.asBoolean ?: true
        val grayParams = params.get("grayParams")?.asJsonObject ?: JsonObject()
        val checkMode = params.get("checkMode")?.asString ?: "MELONS"

        // Any checkMode other than MELONS, including a misspelled one, selects GRAPE.
        val channel = when(checkMode){
            "MELONS" -> UpdateChannel.MELONS
            else -> UpdateChannel.GRAPE
        }

        VersionChecker.checkVersion(
            activity,
            appId,
            grayParams,
            initiative,
            updateChannel = channel
        )

        // Success only means the check was started; its outcome does not reach this callback.
        callBack.callback(BaseResult(Unit, "success", 0, "成功"))

    }
    @JavascriptInterface
    fun finish(callBack: ResultCallback<BaseResult<Unit>>){
        // The callback is still sent after finish() is called, because finish does not end this
        // method.
        activity.finish()
        callBack.callback(BaseResult(Unit, "success", 0, "成功"))
    }

}

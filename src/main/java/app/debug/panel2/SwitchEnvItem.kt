/*
 * Panel entry that opens the globalEnv page of the same settings web app as QingtiEnvItem, passing
 * the app id, version and module id. It finishes the current activity when that page returns
 * result code -999888.
 */
package app.debug.panel2

import android.app.Activity
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixlelin.stock.android.R.drawable as DrawableIds
import app.logging.PrefsHolder
import app.mode.NetworkMode
import app.logging.XsLogger
import app.logging.result.ResultEvent
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils

class SwitchEnvItem: PanelItem {

    override val sortOrder: Int
        get() = 3

    override val iconRes: Int
        get() = DrawableIds.ic_panel_switch

    override fun name(): String {
        return "切换环境"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        val gxJsBaseUrl = PrefsHolder.sharedPreferences.all["grape_setting.qt_web_url"] ?: "https://medusa-instance.example/grape-setting#/"
        // With the default base and uri demo, this builds
        // .../grape-setting#/globalEnv?appId=<package>&appVersion=<version>&moduleId=demo. A null
        // uri is written as the text null, and the result of navigate is handed to handleResult.
        MiniProgramActivity.navigate(activity, "${gxJsBaseUrl}" + "globalEnv?appId=${Utils.getApp().getPackageName()}&appVersion=${AppUtils.getAppVersionName()}&moduleId=${uri}",
            offlineMode = NetworkMode.ONLINE, showToolBar = true)?.subscribe { event ->
            handleResult(activity, event)
        }
    }

    companion object {
        fun handleResult(activity: Activity, event: ResultEvent) {
            XsLogger.logDebug("hhh---,switch version")
            // 返回 -999888 时关闭当前页面
            when (event.resultCode) {
                -999888 -> {
                    activity.finish()
                }
            }
        }
    }
}

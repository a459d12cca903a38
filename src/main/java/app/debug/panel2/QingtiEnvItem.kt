/*
 * Panel entry that opens the env page of a settings web app in online mode with the title bar; the
 * navigation result is ignored.
 */
package app.debug.panel2

import android.app.Activity
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixlelin.stock.android.R.drawable as DrawableIds
import app.logging.PrefsHolder
import app.mode.NetworkMode

class QingtiEnvItem: PanelItem {

    override val sortOrder: Int
        get() = 10

    override val iconRes: Int
        get() = DrawableIds.ic_panel_global

    override fun name(): String {
        return "切换青提环境"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        // The key concatenates to grape_setting.qt_web_url. When it is unset, the default base is
        // used, giving .../grape-setting#/env, and a stored non-string value is inserted via
        // toString.
        val gxJsBaseUrl =
            PrefsHolder.sharedPreferences.all["grape_setting" + '.' + "qt_web_url"] ?: "https://medusa-instance.example/grape-setting#/"
        MiniProgramActivity.navigate(activity, "${gxJsBaseUrl}env", offlineMode = NetworkMode.ONLINE, showToolBar = true)?.subscribe()
    }
}

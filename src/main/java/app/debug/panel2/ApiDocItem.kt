package app.debug.panel2

import android.app.Activity
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixlelin.stock.android.R.drawable as DrawableIds
import app.mode.NetworkMode

class ApiDocItem: PanelItem {

    override val sortOrder: Int
        get() = 7

    override val iconRes: Int
        get() = DrawableIds.ic_panel_api

    override fun name(): String {
        return "API文档"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        // Opens in online network mode with the title bar; navigate may return null, hence
        // the safe call before subscribe.
        MiniProgramActivity.navigate(activity, "https://medusa-instance-in.example/uat/vue_api_demo", offlineMode = NetworkMode.ONLINE, showToolBar = true)?.subscribe()
    }
}

package app.debug.panel2

import android.app.Activity
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixlelin.stock.android.R.drawable as DrawableIds
import app.mode.NetworkMode

class X5DebugItem: PanelItem {

    override val sortOrder: Int
        get() = 8

    override val iconRes: Int
        get() = DrawableIds.ic_panel_x5debug

    override fun name(): String {
        return "X5调试页"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        // Opens a fixed plain-http page in online mode with the title bar; uri and moduleInfo
        // are unused.
        MiniProgramActivity.navigate(activity, "http://debugx5.qq.com", offlineMode = NetworkMode.ONLINE, showToolBar = true)?.subscribe()
    }


}

package app.debug.panel2

import android.app.Activity
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import app.ContextProvider
import app.mode.NetworkMode

class X5DebugItem: PanelItem {

    override val sortOrder: Int
        get() = 8

    override val iconRes: Int
        get() = ContextProvider.ic_panel_x5debug

    override fun name(): String {
        return "X5调试页"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        // Opens a fixed plain-http page in online mode with title bar and menu; uri and moduleInfo
        // are unused.
        MiniProgramActivity.navigate(activity, "http://debugx5.qq.com", networkType = NetworkMode.ONLINE, showTitleBar = true, showMenu = true)?.subscribe()
    }


}

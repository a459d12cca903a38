/*
 * Panel entry that turns debug mode off: execute posts a toast to the main thread, then saves the
 * debug settings with both flags false.
 */
package app.debug.panel2

import android.app.Activity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixlelin.stock.android.R.drawable as DrawableIds
import app.core.DebugConfig
import app.logging.ToastAction
import app.util.runOnMainThread

/**
 * 点击关闭调试模式
 */
class DebugCloseItem: PanelItem {

    /**
     * 99999 is higher than every other sortOrder shown, so this entry always sorts last.
     */
    override val sortOrder: Int
        get() = 99999

    override val iconRes: Int
        get() = DrawableIds.ic_panel_close_debug

    override fun name(): String {
        return "关闭调试"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        runOnMainThread(ToastAction(activity, "已关闭调试模式"))
        DebugConfig.saveDebugSettings(false, false)
    }
}

/*
 * Panel entry that closes the screen: execute finishes the passed activity and ignores uri and
 * moduleInfo, and sortOrder 5 places it after RebootItem (4).
 */
package app.debug.panel2

import android.app.Activity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixlelin.stock.android.R.drawable as DrawableIds

class CloseItem: PanelItem {

    override val sortOrder: Int
        get() = 5

    override val iconRes: Int
        get() = DrawableIds.ic_panel_close

    override fun name(): String {
        return "关闭"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        activity.finish()
    }
}

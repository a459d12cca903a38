/*
 * Panel entry that reloads the current mini program: execute calls reloadWithDelay on the web view
 * container and does nothing unless the activity is an unfinished MiniProgramActivity.
 */
package app.debug.panel2

import android.app.Activity
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixlelin.stock.android.R.drawable as DrawableIds

class RebootItem: PanelItem {

    override val sortOrder: Int
        get() = 4

    override val iconRes: Int
        get() = DrawableIds.ic_panel_reboot

    override fun name(): String {
        return "重新进入"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        if (activity is MiniProgramActivity && !activity.finished) {
            activity.webViewContainer.reloadWithDelay()
        }
    }
}

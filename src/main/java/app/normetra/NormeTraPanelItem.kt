/*
 * Adds an H5 debug entry to the host's debug console that shows the shared DebugSession in a
 * bottom sheet. On execute it evaluates the page's getStorageData() function, builds a DebugPanel2
 * over the session and opens it fully expanded. The panel receives a dismiss action wrapping the
 * dialog so it can close itself.
 */
package app.normetra

import android.app.Activity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.ModuleInfo
import app.debug.panel2.PanelItem
import app.normetra.session.DebugSession
import app.debug.panel.DebugPanel2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ixlelin.stock.android.R

// H5 调试面板入口
class NormeTraPanelItem(private val debugEntity: DebugSession) : PanelItem {

    override val iconRes get() = R.drawable.ic_panel_x5debug
    override fun name() = "H5调试"
    override val sortOrder get() = 2

    override fun execute(key: String?, info: ModuleInfo?, activity: Activity) {
        // The cast assumes the panel is run from a MiniProgramActivity; any other activity throws
        // ClassCastException.
        val container = (activity as MiniProgramActivity).webViewContainer
        container.xsWebView.evaluateJavascript("getStorageData();") { }
        val dialogBottomSheet = BottomSheetDialog(activity, R.style.bottom_sheet_dialog)
        val panel = DebugPanel2(activity, debugEntity, DismissDialogAction(dialogBottomSheet))
        dialogBottomSheet.setContentView(panel)
        // The sheet starts expanded and cannot be hidden or dragged down, so closing from the
        // panel goes through DismissDialogAction.
        dialogBottomSheet.behavior.run {
            state = BottomSheetBehavior.STATE_EXPANDED
            isHideable = false
            isDraggable = false
        }
        dialogBottomSheet.show()
    }

    /** 关闭对话框 */
    private class DismissDialogAction(private val instance: BottomSheetDialog) : () -> Unit {
        override fun invoke() {
            instance.dismiss()
        }
    }
}

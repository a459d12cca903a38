/*
 * Adds a draggable floating button over an activity's window; a tap opens a bottom sheet of debug
 * panel items for the current module. The constructor builds the button, places it at the saved
 * position or near the right edge, and attaches a touch listener that moves the window and reports
 * taps. The position is stored in UnsetDefaults on each release, so the next console starts there.
 * Callers may fill moduleId, moduleInfo and extraFuns before a tap, because onConsoleClick reads
 * them each time it builds the panel.
 */
package app.debug

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.ixlelin.stock.android.R.drawable as DrawableIds
import com.ixlelin.stock.android.R.style as StyleIds
import app.debug.panel2.PanelItem
import app.debug.panel2.DebugCloseItem
import app.debug.panel2.InfoItem
import app.debug.panel2.SwitchEnvItem
import app.logging.DpUtils
import app.logging.PrefsHolder
import app.ui.defaults.UnsetDefaults
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tencent.smtt.sdk.WebView
import com.ixmeto.offlinemodule.ModuleInfo
import androidx.appcompat.widget.AppCompatButton
import com.gyf.immersionbar.ImmersionBar
import java.util.ServiceLoader

class DebugConsole(activity: Activity, webView: WebView) {

    /**
     * Replaced on each tap; the panel's listener dismisses whichever dialog this holds at that
     * moment.
     */
    var bottomSheetDialog: BottomSheetDialog? = null
    var moduleId: String? = ""

    var moduleInfo: ModuleInfo? = null
    var screenHeight = 0
    var screenWidth = 0

    var rawX = 0f
    var rawY = 0f
    /**
     * downX and downY hold the press offset inside the button, used by ACTION_MOVE; downRawX and
     * downRawY hold the press point on screen, used by ACTION_UP to detect a tap.
     */
    var downX = 0f
    var downY = 0f
    var downRawX = 0f
    var downRawY = 0f

    private lateinit var layoutParams: WindowManager.LayoutParams


    var entryButton: Button? = null
    private lateinit var windowManager: WindowManager


    /**
     * Appended to the panel list on every tap, in both developer and normal mode.
     */
    val extraFuns = ArrayList<PanelItem>()

    /**
     * Does nothing unless the button is still attached, so a second call has no effect; after
     * removal entryButton is null.
     */
    fun removeEntry() {
        if (entryButton != null && entryButton?.parent != null) {
            windowManager.removeViewImmediate(entryButton)
            entryButton = null
        }
    }

    init {
        val params = WindowManager.LayoutParams()
        layoutParams = params
        entryButton = AppCompatButton(activity)
        entryButton?.let {
            it.setPadding(2, 2, 2, 2)
            it.setBackgroundResource(DrawableIds.bg_console)
            it.setTextColor(Color.WHITE)
            it.elevation = 2f
            it.text = "方舟调试工具"
            it.textSize = 13f
            it.gravity = Gravity.CENTER
            it.typeface = Typeface.DEFAULT_BOLD
        }
        screenHeight = activity.resources.displayMetrics.heightPixels
        screenWidth = activity.resources.displayMetrics.widthPixels
        windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // A plain application window that doesn't take focus, so key input keeps going to the
        // activity beneath it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION
        layoutParams.format = PixelFormat.RGBA_8888
        layoutParams.gravity = Gravity.START or Gravity.TOP
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // The button is 90 x 30 dp, converted to pixels to size the window.
        val width: Int = DpUtils.dpToPx(activity, 90)
        val height: Int = DpUtils.dpToPx(activity, 30) // default height

        layoutParams.width = width
        layoutParams.height = height

        // restore the saved x and y
        layoutParams.x = if (UnsetDefaults.unsetIntFirst != -1 && UnsetDefaults.unsetIntSecond != -1) {
                 // The saved pair is used only when both values differ from -1; one saved
                 // coordinate on its own is ignored.
                 UnsetDefaults.unsetIntFirst
            } else {
                // Without a saved position the button sits flush with the right edge, and y is 15
                // button heights above the bottom, e.g. 2400 - 90 * 15 = 1050 for a 2400 px screen
                // and a 90 px button.
                screenWidth - width
            }
        layoutParams.y = if (UnsetDefaults.unsetIntFirst != -1 && UnsetDefaults.unsetIntSecond != -1) {
                 UnsetDefaults.unsetIntSecond
            } else {
                screenHeight - height * 15
            }
        windowManager.addView(entryButton, layoutParams)

        // The touch listener returns true for every event, so the click listener below runs only
        // through performClick on a short tap.
        entryButton?.setOnTouchListener(DragTouchListener())
        entryButton?.setOnClickListener {
            onConsoleClick(
                this@DebugConsole,
                webView,
                activity,it
            )
        }
    }

    inner class DragTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            rawX = event.rawX
            rawY = event.rawY
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // The pressed state is set by hand because this listener consumes the events
                    // before the button's own handling.
                    v.isPressed = true
                    downX = event.x
                    downY = event.y
                    downRawX = rawX
                    downRawY = rawY
                }
                MotionEvent.ACTION_UP -> {
                    v.isPressed = false
                    // Saved on every release, whether a tap or a drag, so the next console
                    // restores this spot.
                    UnsetDefaults.unsetIntFirst = layoutParams.x
                    UnsetDefaults.unsetIntSecond = layoutParams.y
                    // Counts as a tap when the finger stayed within 5 px of the press point on
                    // the screen on both axes; the button moves with a drag, so its own
                    // coordinates would not show one.
                    if (Math.abs(downRawX - rawX) <= 5.0f && Math.abs(downRawY - rawY) <= 5.0f) {
                        v.performClick()
                    }
                }
                // Moves within 5 px of the press offset leave the window where it is.
                MotionEvent.ACTION_MOVE -> if (Math.abs(downX - event.x) > 5.0f || Math.abs(
                        downY - event.y
                    ) > 5.0f
                ) {
                    // Keeps the grab point under the finger: the window origin is the raw touch
                    // point minus the offset inside the button. y also subtracts the status bar height.
                    layoutParams.x = (rawX - downX).toInt()
                    layoutParams.y = (rawY - downY - ImmersionBar.getStatusBarHeight(v.context)).toInt()
                    windowManager.updateViewLayout(v, layoutParams)
                }
            }
            return true
        }
    }

    companion object {
        /**
         * Builds a new panel and dialog on each call and keeps the dialog in self, so the panel's
         * listener, run on cancel or after an item executes, can dismiss it.
         */
        fun onConsoleClick(
            self: DebugConsole,
            webView: WebView,
            activity: Activity,
            it:View
        ) {
            val beans: MutableList<PanelItem>
            val preferences =
                PrefsHolder.sharedPreferences
            // With the developer flag set, every PanelItem registered for ServiceLoader is
            // loaded. Otherwise a fixed list of three is used.
            if (preferences.getBoolean("key_debug_developer", false)) {
                beans = ServiceLoader.load(PanelItem::class.java).toMutableList()
            } else {
                beans = mutableListOf(
                    InfoItem(),
                    SwitchEnvItem(),
                    DebugCloseItem()
                )
            }
            // Extra functions are added in both cases and the list is then sorted, so PanelItem
            // must be Comparable.
            beans.addAll(self.extraFuns)
            val panel =
                DebugPanelView(activity, self.moduleId, self.moduleInfo, beans.sorted())
            panel.setPanelOperateListener { self.bottomSheetDialog?.dismiss() }
            self.bottomSheetDialog =
                BottomSheetDialog(activity, StyleIds.bottom_sheet_dialog).also {
                    it.setContentView(panel)
                }
            self.bottomSheetDialog?.show()
            // After the sheet is shown, asks the page to run getStorageData(); the result goes to
            // EmptyValueCallback.instance.
            webView.evaluateJavascript("getStorageData();", EmptyValueCallback.instance)
        }
    }
}

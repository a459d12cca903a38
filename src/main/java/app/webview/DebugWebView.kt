/*
 * A web view that, on construction, registers a local-broadcast receiver for the enable-debug
 * action. A true value shows the console's entry button, and a false value dismisses the debug
 * panel. Both depend on console, which is assigned from outside; while it is null, toggles change
 * nothing. destroy hides the panel, removes the console entry and unregisters the receiver before
 * the base teardown runs.
 */
package app.webview

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.MutableContextWrapper
import android.util.AttributeSet
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.activity.ActivityDelegate
import app.debug.DebugConsole
import com.ixmeto.library.container.DSWebView

open class DebugWebView(context: Context, attrs: AttributeSet?) : DSWebView(context, attrs) {

    var console: DebugConsole? = null
    var pageController: ActivityDelegate? = null

    private var debugReceiver: DebugToggleReceiver? = null

    init {
        val filter = IntentFilter("com.ixmeto.action.localBoradcast.enableDebug")
        debugReceiver?.let {
            LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(it)
        }
        debugReceiver = DebugToggleReceiver { enabled ->
            if (enabled) {
                console?.entryButton?.visibility = View.VISIBLE
            } else {
                dismissDebugPanel()
            }
        }
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(debugReceiver!!, filter)
    }


    override fun destroy() {
        dismissDebugPanel()
        console?.removeEntry()
        // Unregistering before super.destroy stops the broadcast manager from calling back into
        // this view once it is torn down.
        debugReceiver?.let {
            LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(it)
        }
        super.destroy()
    }

    fun findActivity(): Activity? {
        // A MutableContextWrapper is unwrapped one level to reach the Activity behind it; any
        // context that is not an Activity after this gives null.
        val baseContext = if (context is MutableContextWrapper) (context as MutableContextWrapper).baseContext else context
        if (baseContext is Activity) {
            return baseContext
        }
        return null
    }


    fun dismissDebugPanel() {
        console?.let {
            it.bottomSheetDialog?.dismiss()
            it.entryButton?.clearAnimation()
            it.entryButton?.visibility = View.GONE
        }

    }

}

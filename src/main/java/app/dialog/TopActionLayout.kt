/*
 * Top bar inflated from layout_top_action with close and refresh image buttons whose click
 * listeners are supplied by the caller. Refresh clicks are throttled to at most one per three
 * seconds; faster taps show a toast instead.
 */
package app.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixlelin.stock.android.R.layout as LayoutIds
import com.ixlelin.stock.android.R.id as ViewIds
import app.logging.ToastAction
import app.logging.XsLogger
import app.util.runOnMainThread
import kotlin.jvm.internal.Ref

class TopActionLayout(context: Context) : RelativeLayout(context) {

    init {
        XsLogger.logInfo(XsLogger.simpleNameOf(this) + " initView")
        id = ViewIds.topActionLayout
        inflate(context, LayoutIds.layout_top_action, this)
        XsLogger.logInfo(XsLogger.simpleNameOf(this) + " initView End")
    }

    fun setOnCloseClickListener(listener: OnClickListener) {
        findViewById<ImageView>(ViewIds.iv_close).setOnClickListener(listener)
    }

    fun setOnRefreshClickListener(listener: OnClickListener) {
        val lastClickTime = Ref.LongRef()
        // The clock starts when the listener is set, so early taps are throttled too: set at 0 ms,
        // a tap at 2500 ms or 3000 ms shows the toast, one at 3001 ms refreshes.
        lastClickTime.element = System.currentTimeMillis()
        findViewById<ImageView>(ViewIds.iv_refresh).setOnClickListener {
            val clickTime = System.currentTimeMillis()
            // 3 秒内重复点击只提示，不重复刷新
            if (clickTime - lastClickTime.element > 3000) {
                listener.onClick(it)
                lastClickTime.element = clickTime
            } else {
                runOnMainThread(ToastAction(context, "正在刷新,请稍候"))
            }
        }
    }
}

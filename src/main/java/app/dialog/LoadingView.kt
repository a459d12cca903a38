/*
 * A white overlay from layout_tiny_app_loading that starts hidden and consumes every touch on it.
 * It has two states. showProgress shows the spinner, percentage and hint. showMessage shows an
 * error icon and text, plus a retry button only when a listener is given. Each state change,
 * hideLayout included, is posted to the view's queue, so it takes effect after the call returns,
 * in the order the calls were made.
 */
package app.dialog

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixlelin.stock.android.R.layout as LayoutIds
import com.ixlelin.stock.android.R.id as ViewIds
import app.logging.XsLogger
import com.ixmeto.library.view.TinyAppLoading

class LoadingView(context: Context) : RelativeLayout(context) {
    private lateinit var loadingView: TinyAppLoading
    private lateinit var tvProgress: TextView
    private lateinit var tvDesc: TextView
    private lateinit var ivError: ImageView
    private lateinit var tvError: TextView
    private lateinit var btRetry: Button

    init {
        XsLogger.logInfo(XsLogger.simpleNameOf(this) + " initView")
        // A fixed id lets the layer be found with findViewById(ViewIds.loadingLayout).
        id = ViewIds.loadingLayout
        inflate(context, LayoutIds.layout_tiny_app_loading, this)

        // 关键设置
        setBackgroundColor(Color.WHITE)
        // 拦截触摸事件，避免穿透到下层
        setOnTouchListener { _, _ ->
            super.performClick()
            // Returning true consumes every touch event, so views beneath the layer never receive
            // it.
            true
        }
        visibility = View.GONE

        loadingView = findViewById(ViewIds.loading_view)
        tvProgress = findViewById(ViewIds.tv_progress)
        tvDesc = findViewById(ViewIds.tv_desc)
        ivError = findViewById(ViewIds.iv_error)
        tvError = findViewById(ViewIds.tv_error)
        btRetry = findViewById(ViewIds.bt_retry)
        XsLogger.logInfo(XsLogger.simpleNameOf(this) + " initView End")
    }

    /**
     * Reports the click as handled whatever the base class returns.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    companion object {
        /** What the layer's own touch listener does: the touch counts as a click on the layer. */
        @JvmStatic
        fun consumeTouch(loadingView: LoadingView, view: View, event: MotionEvent) {
            loadingView.performClick()
        }
    }

    fun showProgress(progress: Int, hint: String) {
        post {
            // Makes the layer fill its parent whenever progress is shown; if the view has no
            // layout params yet, this resize is skipped.
            this.layoutParams?.apply {
                this.width = ViewGroup.LayoutParams.MATCH_PARENT
                this.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            tvProgress.text = "$progress%"
            tvDesc.text = hint
            visibility = View.VISIBLE
            loadingView.visibility = View.VISIBLE
            // Zero hides the percentage but keeps its space: progress 0 shows only spinner and
            // hint, progress 35 also shows 35%.
            tvProgress.visibility = if (progress == 0) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
            tvDesc.visibility = View.VISIBLE
            btRetry.visibility = View.GONE
            ivError.visibility = View.GONE
            tvError.visibility = View.GONE
        }

    }

    fun hideLayout() {
        post {
            visibility = View.GONE
        }
    }

    fun showMessage(msg: String, retryListener: OnClickListener? = null) {
        post {
            visibility = View.VISIBLE
            loadingView.visibility = View.GONE
            tvProgress.visibility = View.GONE
            tvDesc.visibility = View.GONE
            btRetry.visibility = View.VISIBLE
            ivError.visibility = View.VISIBLE
            tvError.visibility = View.VISIBLE
            tvError.text = msg
            // With no listener the button is hidden, but a listener from an earlier call stays
            // attached to it.
            if (retryListener != null) {
                btRetry.visibility = View.VISIBLE
                btRetry.setOnClickListener(retryListener)

            } else {
                btRetry.visibility = View.GONE
            }
        }
    }
}

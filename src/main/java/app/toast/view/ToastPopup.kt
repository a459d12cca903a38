/*
 * Popup window that shows toast content (text, image and loading indicator) from a view binding
 * that is inflated on first access. Every child starts hidden, callers reveal the parts they use,
 * then call show with a position. Show spaces the text below a visible image or loading indicator
 * and anchors the popup to the activity's decor view. Setting dismissible to false makes the popup
 * ignore dismiss calls until it is set back to true.
 */
package app.toast.view

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import app.logging.DpUtils
import app.toast.R
import ui.binding.ToastBinding

class ToastPopup(val activity: Activity) : PopupWindow(activity) {

    val binding: ToastBinding by lazy {
        ToastBinding.inflate(LayoutInflater.from(activity))
    }

    var dismissible = true

    /**
     * All children start hidden; callers reveal what they use, and show reads these
     * visibilities.
     */
    init {
        with(binding) {
            toastText.visibility = View.GONE
            toastImage.visibility = View.GONE
            toastLoading.visibility = View.GONE
        }

        contentView = binding.root
        // A null background drawable removes the popup's default window background, so only the
        // inflated layout is visible.
        setBackgroundDrawable(null)
        animationStyle = R.style.toast_anim_style
    }

    // 将触摸转为点击并消费该事件
    private fun onTouchPerformClick(view: View, event: MotionEvent): Boolean {
        view.performClick()
        return true
    }

    /**
     * While dismissible is false, dismiss requests are ignored.
     */
    override fun dismiss() {
        if (dismissible) super.dismiss()
    }

    fun setMessage(message: String) {
        binding.toastText.text = message
        binding.toastText.visibility = View.VISIBLE
    }

    fun show(position: ToastPosition) {
        // The cast requires toastText's parent in the layout to be a LinearLayout.
        val params = binding.toastText.layoutParams as LinearLayout.LayoutParams
        // With an icon or loading indicator visible, the text sits 10dp below it; text alone gets
        // no top margin.
        if (binding.toastImage.visibility == View.VISIBLE || binding.toastLoading.visibility == View.VISIBLE) {
            params.topMargin = DpUtils.dpToPx(activity, 10)
        } else {
            params.topMargin = 0
        }

        val layout = activity.window.decorView
        when (position) {
            // TOP places the popup 100dp below the top edge of the decor view.
            ToastPosition.TOP -> showAtLocation(layout, Gravity.TOP, 0, DpUtils.dpToPx(activity, 100))
            ToastPosition.CENTER -> showAtLocation(layout, Gravity.CENTER, 0, 0)
            // BOTTOM keeps center gravity and shifts the popup 200dp down from the middle.
            ToastPosition.BOTTOM -> showAtLocation(layout, Gravity.CENTER, 0, DpUtils.dpToPx(activity, 200))
        }
    }

}

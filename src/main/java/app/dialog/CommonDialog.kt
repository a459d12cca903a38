/*
 * Wraps an AlertDialog built from layout_xs_dialog with a title, message, edit field and cancel
 * and confirm buttons. The outer class inflates the views and wires cancel to dismissDialog. Its
 * Builder creates one CommonDialog up front, collects title, content, the confirm listener and the
 * cancelable flag, and applies them only when show is called. Showing and dismissing go through
 * runOnMainThread, and each first checks isShowing at call time, skipping the work when the dialog
 * is already in that state.
 */
package app.dialog

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.ixlelin.stock.android.R.layout as LayoutIds
import com.ixlelin.stock.android.R.style as StyleIds
import com.ixlelin.stock.android.R.id as ViewIds
import androidx.appcompat.app.AlertDialog
import app.util.runOnMainThread

class CommonDialog(private val activity: Activity) {

    private val titleView: AppCompatTextView
    private val contentView: AppCompatTextView
    val cancelView: AppCompatTextView
    private val confirmView: AppCompatTextView
    val editText: AppCompatEditText
    private val dialog: AlertDialog

    init {
        // Inflated with a null parent, so the root's layout params are not applied; the view is
        // attached later by setView.
        val dialogView = LayoutInflater.from(activity).inflate(LayoutIds.layout_xs_dialog, null, false)
        titleView = dialogView.findViewById(ViewIds.dialog_title)
        contentView = dialogView.findViewById(ViewIds.dialog_content)
        cancelView = dialogView.findViewById(ViewIds.dialog_cancel)
        cancelView.text = "取消"
        confirmView = dialogView.findViewById(ViewIds.dialog_confirm)
        confirmView.text = "确定"
        editText = dialogView.findViewById(ViewIds.dialog_edit)
        editText.hint = "请输入"
        val progressView = dialogView.findViewById<ProgressBar>(ViewIds.dialog_progress)
        dialog = AlertDialog.Builder(activity, StyleIds.Theme_AppCompat_Dialog).create()
        // The back key cannot close the dialog, unless Builder.show lets outside taps close it
        // (cancelable), which Android ties to the back key. The cancel button closes it through
        // dismissDialog.
        dialog.setCancelable(false)
        dialog.setView(dialogView)
        cancelView.setOnClickListener {
            dismissDialog()
        }
    }

    fun dismissDialog() {
        if (dialog.isShowing) {
            runOnMainThread { dialog.dismiss() }
        }
    }

    companion object {
        /** Runs [listener] for a click on one of [dialog]'s buttons. */
        fun handleListenerClick(listener: (CommonDialog) -> Unit, dialog: CommonDialog, v: View) = listener(dialog)
    }

    class Builder(context: Activity) {
        private var title: String = ""
        private var content: String = ""
        var cancelable: Boolean = true
        /**
         * Created with the builder, so setConfirmListener can attach to its confirm view before
         * show; each builder owns exactly one dialog.
         */
        var dialog = CommonDialog(context)

        fun setContent(content: String): Builder {
            this.content = content
            return this
        }

        fun setTitle(title: String): Builder {
            this.title = title
            return this
        }

        /**
         * Without this call the confirm button has no listener, so tapping it does nothing; the
         * listener must call dismissDialog itself to close the dialog.
         */
        fun setConfirmListener(listener: ((CommonDialog) -> Unit)): Builder {
            dialog.confirmView.setOnClickListener {
                listener.invoke(dialog)
            }
            return this
        }

        /**
         * The title is always set, even to the empty default, while empty content hides the
         * content view (GONE) instead of leaving a blank area.
         */
        fun show() {
            //设置标题
            dialog.titleView.text = title
            //设置内容
            if (TextUtils.isEmpty(content)) {
                dialog.contentView.visibility = View.GONE
            } else {
                dialog.contentView.visibility = View.VISIBLE
                dialog.contentView.text = content
            }
            dialog.dialog.setCanceledOnTouchOutside(cancelable)
            //显示dialog
            if (!dialog.dialog.isShowing) {
                runOnMainThread {
                    dialog.dialog.show()
                    dialog.dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                }
            }
        }
    }
}

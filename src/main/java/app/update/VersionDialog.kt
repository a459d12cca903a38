/*
 * Wraps an AppCompat AlertDialog around an inflated layout that exposes change-log text, cancel
 * and confirm buttons and a progress bar for callers to configure. Each click or dismiss setter
 * wraps the callback so it receives this wrapper. Each setter replaces the view's previous
 * listener, so setOnCancelClick overrides the default dismiss installed in init. dismiss and the
 * enable setters post their UI changes through runOnMain, so download callbacks can call them off
 * the main thread.
 */
package app.update

import android.app.Activity
import android.view.LayoutInflater
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import app.R
import app.util.runOnMainThread as runOnMain

//升级弹窗
class VersionDialog(context: Activity) {

    private val view = LayoutInflater.from(context).inflate(
        R.layout.layout_xs_version_dialog, null, false
    )

    val changeLogView: AppCompatTextView = view.findViewById(R.id.dialog_version_content)

    val cancelButton: AppCompatTextView = view.findViewById(R.id.dialog_version_cancel)

    val confirmButton: AppCompatTextView = view.findViewById(R.id.dialog_version_confirm)

    val progressBar: ProgressBar = view.findViewById(R.id.dialog_version_progress)

    val dialog = AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog).create()

    fun setOnCancelClick(action: (theDialog: VersionDialog) -> Unit) {
        cancelButton.setOnClickListener { action.invoke(this) }
    }

    fun setOnConfirmClick(action: (theDialog: VersionDialog) -> Unit) {
        confirmButton.setOnClickListener { action.invoke(this) }
    }

    fun setOnDismiss(action: (theDialog: VersionDialog) -> Unit) {
        dialog.setOnDismissListener { action.invoke(this) }
    }

    init {

        // The back key cannot close the dialog; it closes only through the buttons or dismiss().
        dialog.setCancelable(false)
        dialog.setView(view)

        cancelButton.setOnClickListener { dismiss() }
    }

    fun dismiss() {
        // Nothing is posted when the dialog is not showing, so repeated calls are harmless.
        if (dialog.isShowing) {
            runOnMain {
                dialog.dismiss()
            }
        }
    }

    fun setCancelEnabled(enabled: Boolean) {
        runOnMain {
            cancelButton.isEnabled = enabled
        }
    }

    fun setConfirmEnabled(enabled: Boolean) {
        runOnMain {
            confirmButton.isEnabled = enabled
        }
    }
}

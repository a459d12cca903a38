package app.agreement

import android.text.TextUtils
import app.core.DebugConfig
import app.dialog.CommonDialog
import app.logging.ToastAction
import e.u.j_2
import app.util.runOnMainThread

/**
 * Both accepted inputs unlock and turn debug on, differing only in the second flag. Any other
 * input shows an error and restarts a one-second countdown.
 */
internal fun PasswordUnlockListener.handleUnlock(dialog: CommonDialog) {
    val inputPassword = dialog.editText.text.toString().trim()
    if (TextUtils.equals(inputPassword, "DEBUG_PASSWORD_PLACEHOLDER_1")) {
        lockedByDialog = false
        DebugConfig.saveDebugSettings(true, false)
        runOnMainThread(ToastAction(hostActivity, "调试模式已打开"))
        j_2.c(true)
    } else if (TextUtils.equals(inputPassword, "DEBUG_PASSWORD_PLACEHOLDER_2")) {
        lockedByDialog = false
        DebugConfig.saveDebugSettings(true, true)
        runOnMainThread(ToastAction(hostActivity, "调试模式已打开"))
        j_2.c(true)
    } else {
        runOnMainThread(ToastAction(hostActivity, "密码输入错误"))
        lockedByDialog = false
        countdownSeconds = 1
        startCountdown()
    }
    // Runs on every branch, so the dialog closes even after a wrong password.
    dialog.dismissDialog()
}

internal class passwordUnlockKotlinLambda(private val listener: PasswordUnlockListener) : (CommonDialog) -> Unit {
    override fun invoke(dialog: CommonDialog) {
        listener.handleUnlock(dialog)
    }
}

/*
 * Handles the confirm tap of a password dialog shown over a splash countdown. The properties
 * delegate through property references to the splash's own fields, so writes here change the
 * splash's state directly. handleUnlock compares the trimmed input with two fixed strings. Either
 * match saves debug settings and relaunches the app; any other input resumes the countdown. The
 * dialog is dismissed in every case.
 */
package app.agreement

import android.text.TextUtils
import app.core.DebugConfig
import app.dialog.CommonDialog
import app.logging.ToastAction
import com.blankj.utilcode.util.AppUtils
import app.util.runOnMainThread

/**
 * The password dialog's confirm action on a splash: it locks, unlocks and restarts that splash's
 * countdown.
 */
class PasswordUnlockListener(private val splashView: SplashCountdown) : (CommonDialog) -> Unit {
    var lockedByDialog by splashView::lockedByDialog
    var countdownSeconds by splashView::countdownSeconds
    val hostActivity get() = splashView.activity

    fun startCountdown() = splashView.startCountdown()

    override fun invoke(dialog: CommonDialog) = handleUnlock(dialog)
}

internal fun PasswordUnlockListener.handleUnlock(dialog: CommonDialog) {
    val inputPassword = dialog.editText.text.toString().trim()
    if (TextUtils.equals(inputPassword, "DEBUG_PASSWORD_PLACEHOLDER_1")) {
        lockedByDialog = false
        DebugConfig.saveDebugSettings(true, false)
        runOnMainThread(ToastAction(hostActivity, "调试模式已打开"))
        AppUtils.relaunchApp(true)
    } else if (TextUtils.equals(inputPassword, "DEBUG_PASSWORD_PLACEHOLDER_2")) {
        lockedByDialog = false
        // This branch passes true as the second flag, where the first branch passes false;
        // otherwise the two branches match.
        DebugConfig.saveDebugSettings(true, true)
        runOnMainThread(ToastAction(hostActivity, "调试模式已打开"))
        AppUtils.relaunchApp(true)
    } else {
        runOnMainThread(ToastAction(hostActivity, "密码输入错误"))
        lockedByDialog = false
        // The countdown restarts from 1 second rather than from its previous value.
        countdownSeconds = 1
        startCountdown()
    }
    dialog.dismissDialog()
}

internal class passwordUnlockKotlinLambda(private val listener: PasswordUnlockListener) : (CommonDialog) -> Unit {
    override fun invoke(dialog: CommonDialog) {
        listener.handleUnlock(dialog)
    }
}

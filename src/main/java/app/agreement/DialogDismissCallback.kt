package app.agreement

import app.dialog.CommonDialog

/**
 * Callback that resumes the splash countdown when the developer password dialog is dismissed.
 */
class DialogDismissCallback(private val splashView: SplashCountdown) : (CommonDialog) -> Unit {

    /**
     * The lock is cleared before restarting, because onFinish skips the exit animation while
     * locked. One second means the splash leaves shortly after.
     */
    override fun invoke(dialog: CommonDialog) {
        splashView.lockedByDialog = false
        splashView.countdownSeconds = 1
        splashView.startCountdown()
        dialog.dismissDialog()
    }
}

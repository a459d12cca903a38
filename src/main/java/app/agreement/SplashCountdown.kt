package app.agreement

import android.app.Activity

/** A splash screen's countdown, as its developer-password dialog locks and restarts it. */
interface SplashCountdown {
    val activity: Activity
    var lockedByDialog: Boolean
    var countdownSeconds: Int
    fun startCountdown()
}

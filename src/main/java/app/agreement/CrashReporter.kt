/*
 * Handles uncaught throwables by printing the stack trace when one is given and posting the
 * throwable with its thread to Bugly.
 */
package app.agreement

import com.tencent.bugly.crashreport.CrashReport
import crash.handler.CrashHandler

/**
 * Uncaught exception listener that reports to Bugly.
 */
class CrashReporter : CrashHandler.UncaughtListener {
    override fun onUncaughtException(thread: Thread?, e: Throwable?) {
        if (e != null) {
            e.printStackTrace()
        }
        CrashReport.postCatchedException(e, thread)
    }
}

/*
 * Logs how many milliseconds QbSdk took to finish core and view initialization, counted from the
 * startTime the caller passes in; the view callback also logs the isX5 flag.
 */
package app.core

import app.logging.XsLogger
import com.tencent.smtt.sdk.QbSdk

class X5InitCallback(startTime: Long) : QbSdk.PreInitCallback {

    val startTime: Long

    init {
        this.startTime = startTime
    }

    override fun onCoreInitFinished() {
        XsLogger.logInfo(XsLogger.simpleNameOf(this) + " Init X5 onCoreInitFinished Cast: ${System.currentTimeMillis() - startTime}ms")
    }

    override fun onViewInitFinished(isX5: Boolean) {
        XsLogger.logInfo(XsLogger.simpleNameOf(this) + " Init X5 onViewInitFinished isX5:$isX5 Cast: ${System.currentTimeMillis() - startTime}ms")
    }

}

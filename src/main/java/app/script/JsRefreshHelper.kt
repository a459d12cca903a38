/*
 * Logs the result returned by the page's refresh JavaScript call.
 */
package app.script

import app.logging.XsLogger.logDebug

fun logRefreshResult(result: String?) {
    logDebug("执行js方法：refresh， callback result: $result")
}

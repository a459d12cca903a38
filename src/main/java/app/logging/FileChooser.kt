/*
 * Logs the request code, result code and data of a file-selection ResultEvent, then passes the
 * data's URI as a string to the listener.
 */
package app.logging

import app.logging.result.ResultEvent

object FileChooser {

    @JvmStatic
    fun onSelectFileResult(listener: (String) -> Unit, event: ResultEvent) {
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} select file result requestCode:${event.requestCode}")
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} select file result resultCode:${event.resultCode}")
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} select file result data:${event.data}")
        // A missing intent or a missing URI gives the listener an empty string, not null.
        val uri = event.data?.data?.toString() ?: ""
        listener(uri)
    }
}

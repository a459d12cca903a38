/*
 * Writes push-module messages at error level under one fixed tag.
 */
package push.common

import android.util.Log

object PushLog {
    fun logError(message: String) {
        Log.e("XS_PUSH_TAG", message)
    }

    fun log(message: String) = logError(message)
}

package push.common

import android.content.SharedPreferences

/**
 * Push module internal SharedPreferences holder.
 */
object PushPrefs {
    /**
     * Both start null and nothing here assigns them, so every use must handle null.
     */
    var preferences: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null
}

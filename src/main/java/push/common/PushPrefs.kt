package push.common

import android.content.SharedPreferences

/**
 * Push module internal SharedPreferences holder.
 */
object PushPrefs {
    /**
     * Bound by XsPush.init; reading either before that throws.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
}

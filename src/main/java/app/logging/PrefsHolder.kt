package app.logging

import android.content.SharedPreferences

object PrefsHolder {
    /**
     * Both start null; readers must handle null until they are assigned.
     */
    var preferences: SharedPreferences? = null
    var editor: SharedPreferences.Editor? = null
}

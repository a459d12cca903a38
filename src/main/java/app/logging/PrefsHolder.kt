package app.logging

import android.content.SharedPreferences

object PrefsHolder {
    /**
     * Both are assigned at start-up (XSWebSDKInstaller, XsApp) before any reader runs.
     */
    lateinit var sharedPreferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
}

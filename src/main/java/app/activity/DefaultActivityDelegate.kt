package app.activity

import androidx.appcompat.app.AppCompatActivity as g_2

/**
 * Keeps all base behaviour, including release() reloading the web container.
 */
class DefaultActivityDelegate(activity: g_2) : ActivityDelegate(activity)

/*
 * Process-wide holder for debug flags, the application reference and a list of live activities.
 * Saving commits two preference keys and then sends a local broadcast carrying the debug flag.
 * Reading returns the stored key_debug value (false when absent), not the debugEnabled field.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.logging.PrefsHolder

/**
 * 调试设置
 */
object DebugConfig {
    /**
     * Must be assigned before saveDebugSettings runs, since it is passed to LocalBroadcastManager;
     * reading it unassigned throws.
     */
    lateinit var application: Application

    val instance get() = this

    var debugEnabled = false
    var trackingEnabled = true

    val activityStack = mutableListOf<Activity>()

    /**
     * 保存调试设置
     */
    fun saveDebugSettings(isDebug: Boolean, isOpenLog: Boolean) {
        PrefsHolder.editor.putBoolean("key_debug", isDebug).commit()
        PrefsHolder.editor.putBoolean("key_debug_developer", isOpenLog).commit()
        val intent = Intent().apply {
            action = "com.ixmeto.action.localBoradcast.enableDebug"
            putExtra("enable", isDebug)
        }
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
    }

    /**
     * 读取调试开关
     */
    fun isDebugEnabled(): Boolean {
        return PrefsHolder.sharedPreferences.getBoolean("key_debug", false)
    }
}

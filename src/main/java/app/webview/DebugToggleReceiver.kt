/*
 * Turns a local broadcast with the enable-debug action into a call of onResult with its boolean
 * "enable" extra; broadcasts with any other action are ignored.
 */
package app.webview

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 接收调试开关的本地广播，把 enable 结果回调给 onResult */
class DebugToggleReceiver(private val onResult: (Boolean) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
        if (intent.action == "com.ixmeto.action.localBoradcast.enableDebug") {
            // A missing extra counts as false.
            val enable: Boolean = intent.getBooleanExtra("enable", false)
            onResult(enable)
        }
    }
}

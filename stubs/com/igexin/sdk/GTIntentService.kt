/* Stand-in for Getui's GTIntentService (see PushManager.kt): turns the SDK's intents into callbacks. */
package com.igexin.sdk

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

abstract class GTIntentService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        onReceiveServicePid(this, android.os.Process.myPid())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent ?: return START_NOT_STICKY
        val context = applicationContext
        extras.getStringExtra(CLIENT_ID)?.let { onReceiveClientId(context, it) }
        if (extras.hasExtra(ONLINE)) onReceiveOnlineState(context, extras.getBooleanExtra(ONLINE, false))
        @Suppress("DEPRECATION")
        (extras.getSerializableExtra(TRANSMIT) as GTTransmitMessage?)?.let { onReceiveMessageData(context, it) }
        @Suppress("DEPRECATION")
        (extras.getSerializableExtra(COMMAND) as GTCmdMessage?)?.let { onReceiveCommandResult(context, it) }
        @Suppress("DEPRECATION")
        (extras.getSerializableExtra(ARRIVED) as GTNotificationMessage?)?.let { onNotificationMessageArrived(context, it) }
        @Suppress("DEPRECATION")
        (extras.getSerializableExtra(CLICKED) as GTNotificationMessage?)?.let { onNotificationMessageClicked(context, it) }
        return START_NOT_STICKY
    }

    abstract fun onReceiveServicePid(context: Context?, pid: Int)
    abstract fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?)
    abstract fun onReceiveClientId(context: Context?, clientid: String)
    abstract fun onReceiveOnlineState(context: Context?, online: Boolean)
    abstract fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?)
    abstract fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?)
    abstract fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?)

    companion object {
        const val CLIENT_ID = "getui.clientId"
        const val ONLINE = "getui.online"
        const val TRANSMIT = "getui.transmit"
        const val COMMAND = "getui.command"
        const val ARRIVED = "getui.arrived"
        const val CLICKED = "getui.clicked"

        /** Hands an event to the app's service, as the SDK's process does. */
        fun deliver(context: Context, service: Class<*>, event: Intent) {
            context.startService(event.setClass(context, service))
        }
    }
}

/*
 * Receives Huawei HMS push callbacks, logs each one under XS_PUSH_TAG at error level, and then
 * hands it unchanged to HmsMessageService. Where a callback has a message, id, token or exception,
 * the log line includes it. No callback uses its data beyond logging, so any further handling is
 * left to the base class.
 */
package com.ixmeto.xspush.vendor.huawei

import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

/**
 * 华为推送消息服务
 */
class HwMessageService : HmsMessageService() {
    override fun onBind(intent: Intent?): IBinder? {
        // onBind, onDeletedMessages, onDestroy and onStartCommand log only their label, with
        // nothing after "cmdMessage =".
        Log.e(TAG, "onBind -> cmdMessage = ")
        return super.onBind(intent)
    }

    override fun onDeletedMessages() {
        Log.e(TAG, "onDeletedMessages -> cmdMessage = ")
        super.onDeletedMessages()
    }

    override fun onDestroy() {
        Log.e(TAG, "onDestroy -> cmdMessage = ")
        super.onDestroy()
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        Log.e(TAG, "onMessageReceived -> cmdMessage = $message")
        super.onMessageReceived(message)
    }

    override fun onMessageSent(msgId: String?) {
        Log.e(TAG, "onMessageSent -> cmdMessage = $msgId")
        super.onMessageSent(msgId)
    }

    override fun onNewToken(token: String?) {
        // The new token is only logged here and is not kept anywhere in this class.
        Log.e(TAG, "onNewToken -> cmdMessage = $token")
        super.onNewToken(token)
    }

    override fun onSendError(msgId: String?, exception: Exception?) {
        Log.e(TAG, "onSendError -> cmdMessage = $msgId p1 = $exception")
        super.onSendError(msgId, exception)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "onStartCommand -> cmdMessage = ")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTokenError(exception: Exception?) {
        Log.e(TAG, "onTokenError -> cmdMessage = $exception")
        super.onTokenError(exception)
    }

    companion object {
        /**
         * Every log line uses this one tag, so all the callbacks can be filtered together.
         */
        private const val TAG = "XS_PUSH_TAG"
    }
}

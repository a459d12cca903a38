/*
 * Receives vivo push callbacks. Notification clicks and new registration ids are written to
 * PushLog, and pass-through messages go straight to the base receiver. Nothing here opens pages or
 * keeps the id.
 */
package com.ixmeto.xspush.vendor.vivo

import android.content.Context

import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

import push.common.PushLog

class VivoPushMessageReceiver : OpenClientPushMessageReceiver() {
    /**
     * 通知点击回调
     * @param context  应用的上下文
     * @param upsNotificationMessage 弹出普通通知的消息内容。
     */
    override fun onNotificationMessageClicked(context: Context?, upsNotificationMessage: UPSNotificationMessage?) {
        // Both fields are read with safe calls, so a null message logs "null" for each of them.
        PushLog.log("onNotificationMessageClicked ${upsNotificationMessage?.skipContent} msg:${upsNotificationMessage?.content}")
    }

    /**
     * 第三方穿透消息回调
     */
    override fun onTransmissionMessage(context: Context?, message: UnvarnishedMessage?) {
        super.onTransmissionMessage(context, message)
    }

    override fun onReceiveRegId(context: Context?, regId: String?) {
        // The registration id is only logged, and super is not called.
        PushLog.log("onReceiveRegId $regId")
    }
}

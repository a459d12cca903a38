/*
 * Handles Vivo push callbacks by logging notification clicks and registration ids to PushLog,
 * while transparent messages get only the superclass handling.
 */
package com.ixmeto.xs_push_plugin.vendor.vivo

import android.content.Context
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.model.UnvarnishedMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver
import push.common.PushLog

class VivoPushMessageReceiver :
    OpenClientPushMessageReceiver() {
    override fun onNotificationMessageClicked(
        context: Context,
        message: UPSNotificationMessage?
    ) {
        // ext is null when no message arrives; otherwise it holds the message's skipContent.
        val ext = if (message != null) message.skipContent else null
        PushLog.log("onNotificationMessageClicked $ext msg:${message?.content}")
    }

    override fun onTransmissionMessage(context: Context?, message: UnvarnishedMessage?) {
        // Transparent messages get only the superclass handling and nothing is passed to PushLog.log.
        super.onTransmissionMessage(context, message)
    }

    /**
     * The registration id is only logged here, not stored or forwarded, and a null regid appears
     * as the text null.
     */
    override fun onReceiveRegId(context: Context, regid: String?) {
        val msg = "onReceiveRegId $regid"
        PushLog.log(msg)
    }
}

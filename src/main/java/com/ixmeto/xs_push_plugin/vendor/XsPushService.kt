/*
 * Extends the push SDK's service so that it also starts Heytap push. Each start command
 * initializes HeytapPushManager, and on a supported device it polls for a register id, first after
 * one second and then every two seconds. Once an id exists it requests notification permission.
 * All polling runs on one shared Handler, which onDestroy clears.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import push.common.PushLog
import com.heytap.msp.push.HeytapPushManager
import com.igexin.sdk.PushService

class XsPushService: PushService() {

    companion object {
        val handler = Handler()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback and message on the shared handler, which
        // stops any poll still waiting.
        handler.removeCallbacksAndMessages(null)
    }
    private val registerCheckTask = RegisterCheckRunnable()

    // Polls until Heytap has issued a register id, then asks for notification permission
    class RegisterCheckRunnable: Runnable {
        override fun run() {
            var registerId = HeytapPushManager.getRegisterID() ?: ""
            PushLog.logError("XsPushService " + "regId: " + registerId)
            if (TextUtils.isEmpty(registerId)) {
                handler.postDelayed(this, 2000)
            }else{
                HeytapPushManager.requestNotificationPermission()
            }

        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        HeytapPushManager.init(applicationContext, false)

        PushLog.logError("HeytapPushManager.isSupportPush(): " + HeytapPushManager.isSupportPush(applicationContext))
        if (HeytapPushManager.isSupportPush(applicationContext)) {
            handler.postDelayed(registerCheckTask, 1000)
        }
        return super.onStartCommand(intent, flags, startId)
    }
}

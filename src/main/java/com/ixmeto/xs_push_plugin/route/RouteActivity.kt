/*
 * Acts as a pass-through screen for a tapped push notification. It reads the notification and
 * message id from the launching intent, reports a click event with action "mc" to the backend, and
 * finishes without showing anything.
 */
package com.ixmeto.xs_push_plugin.route

import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import plugin.push.PushConfig as Config
import push.common.EventReporter
import push.common.PushLog
import com.igexin.sdk.message.GTNotificationMessage

class RouteActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val routeMessage: GTNotificationMessage? =
            intent.getSerializableExtra("ROUTE_KEY") as? GTNotificationMessage

        val xsMsgId = intent.getLongExtra("msgId", 0L)
        PushLog.logError(" msgId = $xsMsgId, pushType = ${intent.getIntExtra("pushType", 0)}, payload = ${intent.getStringExtra("payload")}")
        // A missing ROUTE_KEY extra, or one of another type, leaves routeMessage null and gives an
        // empty task id. A missing msgId likewise becomes 0, so the report is still sent.
        val taskId = routeMessage?.taskId ?: ""
        val timestamp = System.currentTimeMillis()

        // Report the notification click event
        val eventMap = HashMap<String, Any>()
        eventMap["action"] = "mc"
        // Uses the configured device id, or the ANDROID_ID setting when that id is blank.
        eventMap["deviceId"] =
            if (Config.deviceId.isBlank()) Settings.System.getString(
                applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            ) else Config.deviceId
        eventMap["taskId"] = taskId
        eventMap["msgId"] = xsMsgId
        eventMap["timestamp"] = timestamp
        eventMap["pushType"] = 1

        EventReporter.report(Config.baseUrl + "report/message/event", eventMap)

        finish()
    }
}

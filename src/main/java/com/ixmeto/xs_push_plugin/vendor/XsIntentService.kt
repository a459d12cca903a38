/*
 * Handles callbacks from the push SDK's intent service and turns them into backend reports and
 * plugin events. Arriving transmit and notification messages are reported to the
 * report/message/event endpoint under Config.baseUrl with action "ma", then passed to the XsPush
 * singleton as events. Clicks are only forwarded as events. A new client id is reported through
 * DeviceReporter, cached in shared preferences and forwarded. Command results are decoded to a
 * localized string and logged.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Context
import android.provider.Settings
import android.util.Log
import plugin.push.PushConfig as Config
import com.ixlelin.stock.android.R.string as PushResultStrings
import plugin.push.XsPush
import push.common.EventReporter
import push.common.PushLog
import push.common.PushPrefs
import push.report.DeviceReporter
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import org.json.JSONObject

class XsIntentService : GTIntentService() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {
        Log.e("XS_PUSH_TAG","onReceiveServicePid -> pid = $pid")

    }

    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        // The payload is parsed as a JSON object and msgId is read from it. optLong gives 0 when
        // the key is absent or not numeric, and a null message or any exception while parsing also
        // gives 0. For example, {"msgId": 42} yields 42, while plain text yields 0 after the parse
        // error is logged.
        val xsMsgId: Long = msg?.let {
            try {
                val msgString = String(it.payload)
                Log.e("XS_PUSH_TAG","onReceiveMessageData -> msg = $msgString")
                val json = JSONObject(msgString)
                json.optLong("msgId")
            } catch (e: Exception) {
                PushLog.logError("onReceiveMessageData : parse error")
                0L
            }
        } ?: 0L
        // Falls back to an empty string so the task id put in the map is never null.
        val taskId = msg?.taskId ?: ""
        val timestamp = System.currentTimeMillis()

        val eventMap = HashMap<String, Any>()
        // Uses the same action as notification arrival below. pushType 2 here, against 1 there, is
        // what tells the two reports apart.
        eventMap["action"] = "ma"
        // Uses the configured device id, or the ANDROID_ID setting when that id is blank.
        eventMap["deviceId"] =
            if (Config.deviceId.isBlank()) Settings.System.getString(
                applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            ) else Config.deviceId
        eventMap["taskId"] = taskId
        eventMap["msgId"] = xsMsgId
        eventMap["timestamp"] = timestamp
        eventMap["pushType"] = 2

        EventReporter.report(Config.baseUrl + "report/message/event", eventMap)

        // The event is built from the raw message separately from the report. The payload is
        // decoded to a string again and is empty when absent, while the task, message and payload
        // ids are passed through as they are, null included.
        val xsPlugin = XsPush.getInstance()
        val taskid = msg?.taskId
        val payload = msg?.payload
        val msgString = payload?.let { String(it) } ?: ""
        val payloadId = msg?.payloadId
        val message = XsPush.TransmitMessage(taskid, msg?.messageId, payloadId, msgString)
        xsPlugin.sendEvent(XsPush.Event.OnReceiveMessage(context, message))
    }

    /**
     * The device is reported first, then the id is cached and forwarded to the plugin.
     */
    override fun onReceiveClientId(context: Context?, clientid: String) {
        Log.e("XS_PUSH_TAG","onReceiveClientId -> clientid = $clientid")

        DeviceReporter.reportDevice(context, clientid)

        // Persist the client id only when it changed
        val cachedClientId = PushPrefs.sharedPreferences.getString("flutter.key_push_client_id", "")
        if (cachedClientId != clientid) {
            PushPrefs.editor.putString("flutter.key_push_client_id", clientid).commit()
        }

        val xsPlugin = XsPush.getInstance()
        xsPlugin.sendEvent(XsPush.Event.OnReceiveClientId(context, clientid))
    }

    /**
     * The online state is only logged and is not stored.
     */
    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        Log.e("XS_PUSH_TAG","onReceiveOnlineState -> online = $online")

    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
        Log.e("XS_PUSH_TAG","onReceiveCommandResult -> cmdMessage = $cmdMessage")
        // A null message or action ends the callback. Otherwise the action value decides which
        // result type the message is cast to, and the 10006 branch only logs the feedback fields.
        val action = cmdMessage?.action?: return
        when(action) {
            10006 -> {
                val cmd = cmdMessage as FeedbackCmdMessage
                val appid = cmd.appid
                val taskId = cmd.taskId
                val actionId = cmd.actionId
                val result = cmd.result
                val timestamp = cmd.timeStamp
                val cid = cmd.clientId

                Log.e("XS_PUSH_TAG","onReceiveCommandResult -> " + "appid = " + appid + ", taskid = " + taskId
                        + ", actionid = " + actionId + ", result = " + result + ", timestamp = " + timestamp + ", cid = "
                        + cid)
            }
            10009 -> {
                val cmd = cmdMessage as SetTagCmdMessage
                val sn = cmd.sn
                val code = cmd.code
                // The default string covers codes not listed. The switch overrides it for each
                // known code, and the explicit 20005 case maps to that same default.
                var textId = PushResultStrings.add_tag_unknown_exception
                when (cmd.code.toInt()) {
                    0 -> textId = PushResultStrings.add_tag_success
                    20001 -> textId = PushResultStrings.add_tag_error_count
                    20002 -> textId = PushResultStrings.add_tag_error_frequency
                    20003 -> textId = PushResultStrings.add_tag_error_repeat
                    20004 -> textId = PushResultStrings.add_tag_error_unbind
                    20005 -> textId = PushResultStrings.add_tag_unknown_exception
                    20006 -> textId = PushResultStrings.add_tag_error_null
                    20008 -> textId = PushResultStrings.add_tag_error_not_online
                    20009 -> textId = PushResultStrings.add_tag_error_black_list
                    20010 -> textId = PushResultStrings.add_tag_error_exceed
                    20011 -> textId = PushResultStrings.add_tag_error_tagIllegal
                    else -> {
                    }
                }
                // The string id is resolved through this service's resources. The text only goes
                // to the log and is never shown to the user.
                Log.e("XS_PUSH_TAG","settag result sn = $sn, code = $code, text = ${resources.getString(textId)}")
            }
            10010 -> {

                val cmd = cmdMessage as BindAliasCmdMessage
                val sn = cmd.sn
                val code = cmd.code
                // Follows the same pattern as the tag result, with the bind alias strings as
                // default and per-code overrides. Here 30004 maps to the default.
                var textId = PushResultStrings.bind_alias_unknown_exception
                when (cmd.code.toInt()) {
                    0 -> textId = PushResultStrings.bind_alias_success
                    30001 -> textId = PushResultStrings.bind_alias_error_frequency
                    30002 -> textId = PushResultStrings.bind_alias_error_param_error
                    30003 -> textId = PushResultStrings.bind_alias_error_request_filter
                    30004 -> textId = PushResultStrings.bind_alias_unknown_exception
                    30005 -> textId = PushResultStrings.bind_alias_error_cid_lost
                    30006 -> textId = PushResultStrings.bind_alias_error_connect_lost
                    30007 -> textId = PushResultStrings.bind_alias_error_alias_invalid
                    30008 -> textId = PushResultStrings.bind_alias_error_sn_invalid
                    else -> {
                    }
                }
                Log.e("XS_PUSH_TAG","bindAlias result sn = $sn, code = $code, text = ${resources.getString(textId)}")
            }
            10011 -> {
                val cmd = cmdMessage as UnBindAliasCmdMessage
                val sn = cmd.sn
                val code = cmd.code
                // Mirrors the bind branch code for code, using the unbind alias strings.
                var textId = PushResultStrings.unbind_alias_unknown_exception
                when (cmd.code.toInt()) {
                    0 -> textId = PushResultStrings.unbind_alias_success
                    30001 -> textId = PushResultStrings.unbind_alias_error_frequency
                    30002 -> textId = PushResultStrings.unbind_alias_error_param_error
                    30003 -> textId = PushResultStrings.unbind_alias_error_request_filter
                    30004 -> textId = PushResultStrings.unbind_alias_unknown_exception
                    30005 -> textId = PushResultStrings.unbind_alias_error_cid_lost
                    30006 -> textId = PushResultStrings.unbind_alias_error_connect_lost
                    30007 -> textId = PushResultStrings.unbind_alias_error_alias_invalid
                    30008 -> textId = PushResultStrings.unbind_alias_error_sn_invalid
                    else -> {
                    }
                }
                Log.e("XS_PUSH_TAG","unbindAlias result sn = $sn, code = $code, text = ${resources.getString(textId)}")
            }
            else-> {}
        }
    }

    /**
     * Reported like a transmit arrival, but with msgId fixed at 0 and pushType 1. The task id is
     * empty when the message is null.
     */
    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {
        Log.e("XS_PUSH_TAG","onNotificationMessageArrived -> msg = $msg")

        val taskId = msg?.taskId ?: ""
        val timestamp = System.currentTimeMillis()

        val eventMap = HashMap<String, Any>()
        eventMap["action"] = "ma"
        eventMap["deviceId"] =
            if (Config.deviceId.isBlank()) Settings.System.getString(
                applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            ) else Config.deviceId
        eventMap["taskId"] = taskId
        eventMap["msgId"] = 0L
        eventMap["timestamp"] = timestamp
        eventMap["pushType"] = 1

        EventReporter.report(Config.baseUrl + "report/message/event", eventMap)

        val xsPlugin = XsPush.getInstance()
        // The message goes to fromMessage exactly as received, even when it is null.
        val message = XsPush.NotificationMessage.fromMessage(msg)
        xsPlugin.sendEvent(XsPush.Event.OnNotificationArrived(context, message))
    }

    /**
     * Unlike arrival, a click sends no backend report here, only the plugin event.
     */
    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {
        Log.e("XS_PUSH_TAG","onNotificationMessageClicked -> msg = $msg")

        val xsPlugin = XsPush.getInstance()
        val message = XsPush.NotificationMessage.fromMessage(msg)
        xsPlugin.sendEvent(XsPush.Event.OnNotificationClicked(context, message))
    }
}

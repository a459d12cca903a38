/*
 * Collects device and app details into a string map and sends it to the push server's
 * report/device endpoint through EventReporter. The notification switch is read by reflection on
 * AppOpsManager, and PushConfig supplies the device id, app info and base URL.
 */
package push.report

import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import plugin.push.PushConfig
import push.common.EventReporter

/**
 * Device info reporter.
 */
object DeviceReporter {

    fun reportDevice(context: Context?, clientId: String) {
        val paramsMap: HashMap<String, String> = HashMap()
        paramsMap["deviceId"] = PushConfig.deviceId
        // pushAppInfo must be set before calling; a null value throws here.
        paramsMap["pushAppId"] = PushConfig.pushAppInfo!!.appId
        paramsMap["platform"] = "android"
        // A blank client id is left out of the map rather than sent empty.
        if (!clientId.isBlank()) {
            paramsMap["clientId"] = clientId
        }
        paramsMap["mfToken"] = "unknow"
        paramsMap["mf"] = Build.BRAND
        paramsMap["model"] = Build.MODEL

        var notifySwitch = false // checking the switch of notification
        // With no context, the switch is reported as off.
        if (context != null) {
            val notificationAppopsService = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val applicationInfo = context.applicationInfo
            val pkg = context.applicationContext.packageName
            val uid = applicationInfo.uid

            try {
                // type of notification service to check the switch
                val appOpsManagerClz = Class.forName(AppOpsManager::class.java.name)
                val checkOpName = "checkOpNoThrow"
                val opServiceType = appOpsManagerClz.getMethod(
                    checkOpName,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
                val opName = "OP_POST_NOTIFICATION"
                val opPostNotification = appOpsManagerClz.getDeclaredField(opName)
                // The field is static, so the argument passed to get is ignored and the op's int
                // code is returned.
                val opValue = opPostNotification.get(Int::class.javaPrimitiveType) as Int
                val result = opServiceType
                    .invoke(notificationAppopsService, opValue, uid, pkg) as Int
                // success if return value = 0, otherwise failed.
                notifySwitch = result == AppOpsManager.MODE_ALLOWED
            } catch (e: Exception) {
                e.printStackTrace()
                // Any reflection failure, such as a missing method or field, reports the switch as
                // on.
                notifySwitch = true
            }
        }

        paramsMap["notifySwitch"] = if (notifySwitch) "on" else "off"
        paramsMap["appVersion"] = PushConfig.pushAppInfo!!.appVersion
        // The API level is sent as a number string, e.g. "33", not the release name.
        paramsMap["osVersion"] = Build.VERSION.SDK_INT.toString()
        EventReporter.report(PushConfig.baseUrl + "report/device", paramsMap)
    }
}

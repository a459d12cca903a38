/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), which no registry here serves. Initialising
 * gives this device a client id (kept across starts) and hands it to the app's own GTIntentService
 * subclass from the manifest, as the SDK's process would; messages are delivered to that service
 * the same way, through intents (GTIntentService.deliver). On a Xiaomi device it also registers
 * the Xiaomi channel, as Getui's vendor channel does.
 */
package com.igexin.sdk

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.xiaomi.mipush.sdk.MiPushClient
import java.util.UUID

class PushManager private constructor() {

    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences("getui_stand_in", Context.MODE_PRIVATE)
        val clientId = prefs.getString("cid", null) ?: UUID.randomUUID().toString().replace("-", "")
            .also { prefs.edit().putString("cid", it).apply() }
        if (listOf("xiaomi", "redmi").any { it.equals(Build.BRAND, true) || it.equals(Build.MANUFACTURER, true) }) {
            MiPushClient.register(context)
        }
        val services = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services.orEmpty()
        services.map { Class.forName(it.name) }
            .filter { PushService::class.java.isAssignableFrom(it) }
            .forEach { context.startService(Intent(context, it)) }
        services.map { Class.forName(it.name) }
            .filter { GTIntentService::class.java.isAssignableFrom(it) }
            .forEach { GTIntentService.deliver(context, it, Intent().putExtra(GTIntentService.CLIENT_ID, clientId)) }
    }

    companion object {
        private val instance = PushManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

package com.ixmeto.offlinemodule

import android.content.Context
import android.content.pm.PackageManager
import com.ixmeto.offlinemodule.internal.data.convert.StringMapTypeToken
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * The offline-module engine: where packages come from (the module server named by the manifest
 * meta-data "offlineModuleServer") and where they are kept (filesDir/offline_modules).
 */
object OfflineModuleApp {
    internal lateinit var context: Context
    internal val client = OkHttpClient()
    internal val gson = Gson()

    /** Base address of the module server, ending in "/". */
    var serverUrl = ""

    /** Module id to newest version, as the server listed them at the last sync; null before one. */
    @Volatile
    var registry: Map<String, String>? = null
        internal set

    internal val rootDir get() = File(context.filesDir, "offline_modules")

    fun launch(context: Context) {
        this.context = context.applicationContext
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        serverUrl = info.metaData?.getString("offlineModuleServer").orEmpty()
        val saved = File(rootDir, "registry.json")
        if (saved.exists()) registry = gson.fromJson(saved.readText(), StringMapTypeToken().type)
    }

    /** Refreshes the module registry from the server on a background thread. */
    fun sync() {
        Thread {
            try {
                val request = Request.Builder().url(serverUrl + "modules").build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val text = response.body!!.string()
                    registry = gson.fromJson(text, StringMapTypeToken().type)
                    rootDir.mkdirs()
                    File(rootDir, "registry.json").writeText(text)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}

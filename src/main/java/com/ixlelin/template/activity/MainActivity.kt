/*
 * Fills the launch intent with extras for the MiniProgramActivity parent before calling
 * super.onCreate. Manifest meta-data picks the offline load mode and the fake status bar, fixed
 * extras set the module, network mode, back-to-desk and toolbar, and a URI saved under key_uri
 * becomes the start path. Once the parent is created, a full-screen SplashView is laid on top. Its
 * callback clears finished, initializes the mini app and its view, and starts a version check.
 */
package com.ixlelin.template.activity

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import app.mode.NetworkMode
import app.update.UpdateChannel
import app.update.VersionChecker
import app.logging.XsLogger
import app.logging.PrefsHolder
import app.agreement.SplashView
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.LoadMode
import com.google.gson.JsonObject

class MainActivity : MiniProgramActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val context: Context = this.applicationContext
        val pm: PackageManager = context.packageManager
        val ai = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A missing offlineLoadType becomes an empty string. Like any value other than "local", it
        // selects REMOTE_FIRST.
        val offlineLoadType = ai.metaData.get("offlineLoadType")?.toString() ?: ""
        if (offlineLoadType == "remote") {
            this.intent.putExtra("key_mini_app_offline_load_type", LoadMode.REMOTE_FIRST)
        } else if (offlineLoadType == "local") {
            this.intent.putExtra("key_mini_app_offline_load_type", LoadMode.LOCAL_FIRST)
        } else {
            this.intent.putExtra("key_mini_app_offline_load_type", LoadMode.REMOTE_FIRST)
        }
        //判断是否需要状态栏
        val bar = ai.metaData.get("needStatusBar")?.toString() ?: ""
        // Only the exact string "true" turns the fake status bar on. "false", a missing key or any
        // other value leaves it off.
        if (bar == "true") {
            this.intent.putExtra("key_mini_app_need_fake_status_bar", true)
        } else if (bar == "false") {
            this.intent.putExtra("key_mini_app_need_fake_status_bar", false)
        } else {
            this.intent.putExtra("key_mini_app_need_fake_status_bar", false)
        }
        this.intent.putExtra("key_mini_app_module_id", "main")
        this.intent.putExtra("key_mini_app_offline_mode", NetworkMode.OFFLINE)
        this.intent.putExtra("key_mini_app_back_to_desk", true)
        this.intent.putExtra("key_mini_app_show_tool_bar", false)

        // The saved URI is read once and then reset to an empty string, so a later start with
        // nothing new stored gets no path extra.
        val uriStr = PrefsHolder.sharedPreferences.getString("key_uri","") ?: ""
        XsLogger.logError("MainActivity getIntentData uriStr: $uriStr")
        PrefsHolder.editor.putString("key_uri","").commit()
        if (uriStr.isNotEmpty()){
            try {
                val uri = Uri.parse(uriStr)
                uri?.run {
                    val query = uri.query
                    XsLogger.logError("MainActivity getIntentData query: $query")
                    intent.putExtra("key_mini_app_path","?${query ?: ""}")
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        // finished stays true through super.onCreate and is set false only in resetState, which
        // runs from the splash callback.
        finished = true
        super.onCreate(savedInstanceState)
        // Both -1 sizes are MATCH_PARENT, so the splash covers the whole window until its callback
        // runs.
        addContentView(SplashView(this) {
            this.resetState()
            VersionChecker
                .checkVersion(
                    this,
                    this.applicationContext.packageName,
                    JsonObject(),
                    false,
                    UpdateChannel.GRAPE
                )
        }, ViewGroup.LayoutParams(-1, -1))
    }

    private fun resetState() {
        finished = false
        initMiniApp()
        initView()
    }
}

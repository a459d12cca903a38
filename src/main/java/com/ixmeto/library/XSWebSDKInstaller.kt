/*
 * Runs SDK start-up from a ContentProvider's onCreate, which Android calls at process start ahead
 * of Application.onCreate, so the host app has nothing to call. It fills shared holders in a fixed
 * order: first the debug config's application, then native logging, then a private preferences
 * file and its editor. After that it launches the offline module and attaches an activity
 * lifecycle tracker. The data methods return only null or 0, so the provider serves no content and
 * exists only for that start-up work.
 */
package com.ixmeto.library

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.core.DebugConfig
import app.core.ActivityLifecycleTracker as LifecycleListener
import app.logging.ActivityLifecycleTracker
import app.logging.PrefsHolder
import app.logging.XsLogger
import com.ixmeto.offlinemodule.OfflineModuleApp
import glog.android.Glog

/**
 * 应用初始化提供者，用于在应用启动时自动初始化必要的组件
 * 通过 ContentProvider 的 onCreate 方法在应用启动时执行初始化
 */
class XSWebSDKInstaller : ContentProvider() {

    /**
     * 初始化方法，在应用启动时自动调用
     * 负责初始化调试配置、日志系统、SharedPreferences、离线模块并设置 Activity 生命周期监听
     */
    override fun onCreate(): Boolean {
        //初始化调试配置
        DebugConfig.application = context!!.applicationContext as Application
        //初始化Glog
        Glog.initialize(Glog.InternalLogLevel.InternalLogLevelInfo)
        //输出初始化日志
        XsLogger.logInfo("XSWebSDKInstaller init")
        //初始化SharedPreferences
        val sharedPreferences = context!!.getSharedPreferences("xs_shared_preference", Context.MODE_PRIVATE)
        // The editor is created once here and stored, so every user of PrefsHolder shares this
        // single Editor instance.
        PrefsHolder.sharedPreferences = sharedPreferences
        PrefsHolder.editor = sharedPreferences.edit()
        //启动离线模块
        OfflineModuleApp.launch(context!!)
        //注册Activity生命周期回调
        val providerContext = context!!
        // Lifecycle tracking is installed only when the provider's context is an Application
        // instance; otherwise this step is skipped silently.
        if (providerContext is Application) {
            val tracker = ActivityLifecycleTracker.InstanceHolder.instance
            // A listener is added on every onCreate run; only the callback registration below is
            // guarded.
            tracker.listeners.add(LifecycleListener())
            // The registered flag keeps the tracker's callbacks from being registered with the
            // Application twice, which would deliver each lifecycle event twice.
            if (!tracker.registered) {
                providerContext.registerActivityLifecycleCallbacks(tracker.lifecycleCallbacks)
                tracker.registered = true
            }
        }
        // Returning true reports that the provider loaded successfully.
        return true
    }

    /**
     * query, getType, insert, update and delete do nothing: each returns null or 0 rows.
     */
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}

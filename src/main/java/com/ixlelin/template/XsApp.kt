/*
 * Configures CameraX from the default Camera2 setup with logging cut down to errors, and on
 * process start opens one private shared-preferences file and stores both it and a single editor
 * for it in PrefsHolder, for the activities to share.
 */
package com.ixlelin.template

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import app.logging.PrefsHolder

class XsApp : Application(), CameraXConfig.Provider{

    @SuppressLint("UnsafeOptInUsageError")
    override fun getCameraXConfig(): CameraXConfig {
        return CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setMinimumLoggingLevel(Log.ERROR).build()
    }
    override fun onCreate() {
        super.onCreate()
        val preferences =
            getSharedPreferences("xs_shared_preference", Context.MODE_PRIVATE)
        PrefsHolder.sharedPreferences = preferences
        PrefsHolder.editor = preferences.edit()
    }
}

/*
 * Installs the app's providers as process start would, then checks the default module server URL.
 * A logged line must reach the single xsapi-log.glog file under filesDir/log. A newly created
 * activity must join the debug activity stack and take the screen brightness set in UnsetDefaults.
 */
package com.ixlelin.template

import app.core.DebugConfig
import app.host.Host
import app.logging.GlogManager
import app.logging.XsLogger
import app.ui.defaults.UnsetDefaults
import com.ixmeto.library.activity.LogActivity
import com.ixmeto.offlinemodule.OfflineModuleApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProcessStartTest {

    @Test
    fun processStartLogsToFilesAndTracksScreens() {
        Host.installProviders()
        assertEquals("http://localhost:18089/", OfflineModuleApp.serverUrl)
        XsLogger.logInfo("process started")
        // The logger for this file name is flushed before the file is read, so the line is on disk
        // when the bytes are checked.
        GlogManager.loggers[XsLogger.logFileName]!!.flush()
        val logs = File(RuntimeEnvironment.getApplication().filesDir, "log").walkTopDown().filter { it.name == "xsapi-log.glog" }.single()
        assertTrue(logs.readBytes().toString(Charsets.UTF_8).contains("process started"))
        UnsetDefaults.unsetFloat = 0.5f
        val screen = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        assertTrue(DebugConfig.activityStack.contains(screen))
        assertEquals(0.5f, screen.window.attributes.screenBrightness)
    }
}

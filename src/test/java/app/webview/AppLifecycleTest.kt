/*
 * Opens a mini program screen and lets the page finish the bridge handshake with _dsb.dsinit. It
 * then stops and restarts the activity and checks that background and foreground events reach the
 * page script. Idling the main looper after each step lets the posted scripts run.
 */
package app.webview

import android.os.Looper
import app.host.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLifecycleTest {

    @Test
    fun appGoingToTheBackgroundAndBackIsToldToThePage() {
        val controller = Host.openMiniProgram("https://app.example/index.html")
        val page = Host.page(controller.get())
        page.call("_dsb.dsinit")
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.lastScript!!.contains("XSLifeApi.onAppBackground"))
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.lastScript!!.contains("XSLifeApi.onAppForeground"))
    }
}

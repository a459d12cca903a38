/*
 * Base for update tests, built as the field initialisers and init block run. It starts a local
 * release server, points "grape_setting.qt_server_url" at it and sets up a plain activity for
 * VersionChecker. release() builds reply bodies, and check() runs a version check and waits for
 * its request. After each test, stop() dismisses any dialog, drains the main looper and shuts the
 * server down.
 */
package app.update

import android.app.Activity
import app.host.Host
import app.logging.PrefsHolder
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

/** The release server on this machine, as the app's grape setting names it, and a plain screen that checks it. */
abstract class ReleaseServer {

    protected val server = MockWebServer().apply { start() }
    protected val activity: Activity

    init {
        // Providers are installed before the activity is built.
        Host.installProviders()
        // commit() makes sure the server address is written before a check reads it.
        PrefsHolder.editor.putString("grape_setting.qt_server_url", server.url("/").toString()).commit()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() {
        // Dismissing the last dialog and draining the looper stops update UI from lasting past the
        // test.
        ShadowDialog.getLatestDialog()?.dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        server.shutdown()
    }

    /**
     * extra is appended inside "data" directly after changeLog, so it must start with a comma, for
     * example ",\"x\":1".
     */
    protected fun release(version: String, extra: String = "") = MockResponse().setBody(
        "{\"code\":200,\"message\":\"ok\",\"data\":{\"shortVersion\":\"1\",\"version\":\"$version\",\"changeLog\":\"修复问题\"$extra}}"
    )

    protected fun check(reset: Boolean = true, mode: UpdateResponseMode = UpdateResponseMode.DIALOG) {
        // The "group" property is sent as the JsonObject built here, and reset, channel and mode
        // are passed as given.
        VersionChecker.checkVersion(activity, "demo", JsonObject().apply { addProperty("group", "a") }, reset, UpdateChannel.GRAPE, mode)
        // Waits up to five seconds for the request. A timeout returns null without failing,
        // leaving the caller's assertions to decide.
        server.takeRequest(5, TimeUnit.SECONDS)
        Thread.sleep(300)
        Host.waitFor { true }
    }
}

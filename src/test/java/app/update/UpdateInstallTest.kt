/*
 * Drives the release check against the mock server in three rounds. In the first, a cancelled
 * offer records its version, so the same version offered again shows no dialog. In the last,
 * confirming a newer version downloads the package body the server has queued and then starts a
 * view intent for the package. Responses are queued in the order the checker asks for them: the
 * release description first, then the package bytes.
 */
package app.update

import android.content.Intent
import android.view.View
import app.host.Host
import app.logging.PrefsHolder
import com.ixlelin.stock.android.R
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
/** FileProvider keeps its roots for the process, so the install runs in a process of its own. */
class UpdateInstallTest : ReleaseServer() {

    @Test
    fun cancelSkipsTheVersionAndConfirmDownloadsAndInstalls() {
        server.enqueue(release("1.2.0"))
        check()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_version_cancel).performClick()
        // Cancel stores the offered version under this key. The check(reset = false) below leaves
        // that record in place, so a second offer of the same version does not show a dialog.
        assertEquals("1.2.0", PrefsHolder.sharedPreferences.getString("key_cancel_long_version", ""))
        server.enqueue(release("1.2.0"))
        check(reset = false)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        server.enqueue(release("1.3.0", ",\"downloadPath\":\"${server.url("/app-1.3.0.apk")}\""))
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(4096))))
        check()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_version_confirm).performClick()
        // The download and the start of the install do not run on the test thread, so the test
        // waits until the application has recorded a started activity before reading it.
        Host.waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.dataString!!.startsWith("content://com.ixlelin.stock.android.fileprovider/"))
        assertTrue(install.dataString!!.endsWith("/new.apk"))
    }
}

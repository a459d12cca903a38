/*
 * Checks the version checker against releases queued on a mock server. It covers the request path
 * and JSON body the checker sends, and a toast when the reported version is no newer. It also
 * covers a toast carrying the HTTP reason phrase on a server error, and a dialog with its cancel
 * button hidden when the update is forced. The second test covers two more answers. A release with
 * a distribution link opens that link on confirm. Broadcast mode announces the download path in a
 * broadcast intent.
 */
package app.update

import android.view.View
import android.widget.TextView
import app.host.Host
import com.google.gson.JsonObject
import com.ixlelin.stock.android.R
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateTest : ReleaseServer() {

    @Test
    fun checkAsksTheReleaseServerAndAnswersWithDialogOrToast() {
        server.enqueue(release("1.0.0"))
        // The gray payload object travels nested under grayPayload, next to the appId and the
        // current app version, as the body assertion below shows.
        VersionChecker.checkVersion(activity, "demo", JsonObject().apply { addProperty("group", "a") }, true, UpdateChannel.GRAPE)
        val asked = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/application/app/getReleasesAppVersion?appId=demo", asked.path)
        assertEquals("{\"grayPayload\":{\"group\":\"a\"},\"appId\":\"demo\",\"appVersion\":\"1.0.0\"}", asked.body.readUtf8())
        Host.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())
        // A 500 reply with its own status line: the toast shows the reason phrase from that line
        // as its text.
        server.enqueue(MockResponse().setResponseCode(500).setStatus("HTTP/1.1 500 Server Error"))
        check()
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "Server Error" }
        assertEquals("Server Error", ShadowToast.getTextOfLatestToast())
        server.enqueue(release("1.2.0", ",\"forceUpdate\":true"))
        check()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("修复问题", dialog.findViewById<TextView>(R.id.dialog_version_content).text.toString())
        // With forceUpdate set, the cancel button is GONE, so the dialog offers no way to skip the
        // update.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dialog_version_cancel).visibility)
    }

    @Test
    fun distributionLinkOpensAndBroadcastModeAnnouncesThePackage() {
        server.enqueue(release("1.4.0", ",\"appDistributionLink\":\"https://dist.example/app\""))
        check()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_version_confirm).performClick()
        assertEquals("https://dist.example/app", shadowOf(activity).nextStartedActivity.dataString)
        server.enqueue(release("1.5.0", ",\"downloadPath\":\"https://cdn.example/app.apk\""))
        check(mode = UpdateResponseMode.BROADCAST)
        val broadcast = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals("com.ixmeto.action.broadcast.newAppPath", broadcast.action)
        assertEquals("https://cdn.example/app.apk", broadcast.getStringExtra("path"))
    }
}

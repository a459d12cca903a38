/*
 * Follows a Getui notification end to end. initPush reports the device to the local backend, and
 * arrived and clicked notifications are both reported and forwarded to the page's handlers. A
 * click routed through RouteActivity reports a click event and finishes the screen. A failed tag
 * command is logged, and a push deep link opens BlankActivity, which stores the link's payload and
 * ends the process. The page, the server and the helpers come from PushPage. report() takes
 * backend requests in the order they arrived, so each read must match the order the app sends
 * them.
 */
package app.push

import android.content.Intent
import android.net.Uri
import app.host.Host
import app.logging.PrefsHolder
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.ixlelin.template.activity.BlankActivity
import com.ixmeto.xs_push_plugin.route.RouteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Notifications from the Getui service, their click screens, and command results. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest : PushPage() {

    @Test
    fun notificationsAreReportedAndAClickOpensTheAppOnItsLink() {
        page.call("XSPushApi.initPush", "{\"appId\":\"gt-app\",\"isRelease\":false}")
        runStartedServices()
        // Two device reports reach the backend. Both are consumed here so that the next read sees
        // the arrival report.
        assertEquals(listOf("/report/device", "/report/device"), listOf(report().first, report().first))
        page.call("XSPushApi.registerPushListener")
        val notification = GTNotificationMessage("task-3", "msg-3", "行情", "上涨")
        getui(Intent().putExtra(GTIntentService.ARRIVED, notification))
        val arrived = report().second
        // An arrived notification is reported with action "ma", pushType 1 and its task id.
        assertEquals("ma/1/task-3", "${arrived.getString("action")}/${arrived.getInt("pushType")}/${arrived.getString("taskId")}")
        assertEquals("上涨", handled("XSPushApi.onNotificationMessageArrived").getString("content"))
        getui(Intent().putExtra(GTIntentService.CLICKED, notification))
        assertEquals("行情", handled("XSPushApi.onNotificationMessageClicked").getString("title"))

        // The msgId extra, 7, is reported along with the deviceId that PushPage set as ANDROID_ID,
        // "android-1".
        val click = Intent(app, RouteActivity::class.java).putExtra("ROUTE_KEY", notification).putExtra("msgId", 7L)
        assertTrue(Robolectric.buildActivity(RouteActivity::class.java, click).setup().get().isFinishing)
        val (path, clicked) = report()
        assertEquals("/report/message/event", path)
        assertEquals("mc/7/android-1", "${clicked.getString("action")}/${clicked.getLong("msgId")}/${clicked.getString("deviceId")}")

        // SetTagCmdMessage code "20002" is logged as the rate-limit failure text.
        getui(Intent().putExtra(GTIntentService.COMMAND, SetTagCmdMessage("sn1", "20002")))
        assertTrue(ShadowLog.getLogsForTag("XS_PUSH_TAG").any { it.msg.endsWith("text = 设置标签失败，频率过快") })

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("gtpushscheme://com.ixlelin.stock.android/detail")).putExtra("payload", "xsapp://open#page=b")
        assertTrue(Host.endsProcess { Robolectric.buildActivity(BlankActivity::class.java, link).setup() })
        assertEquals("xsapp://openpage=b", PrefsHolder.sharedPreferences.getString("key_uri", ""))
        server.shutdown()
    }
}

/*
 * Walks the push bridge through one ordered sequence. It checks bindUser before init, a rejected
 * env value, and the device report made without a client id. It then checks the client id
 * delivered by the Getui service, transmitted messages that are reported and passed to the page,
 * and the bind and unbind reports. Each report() takes the next request to the local server, so
 * these calls must stay in the order the app sends them.
 */
package app.push

import android.content.Context
import android.content.Intent
import app.host.Host
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTTransmitMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** XSPushApi and the Getui service; the backend is this machine's server. */
@RunWith(RobolectricTestRunner::class)
class PushTest : PushPage() {

    @Test
    fun initBindAndUnbindAreReportedAndEventsReachThePage() {
        // This early bindUser produces no request ahead of the device report read below.
        page.call("XSPushApi.bindUser", "{\"userId\":\"u1\",\"bizType\":\"stock\",\"token\":\"t\"}")
        page.call("XSPushApi.initPush", "{\"appId\":\"gt-app\",\"env\":\"dev\"}")
        // "dev" is outside the accepted env values, while "test" succeeds two calls later.
        assertTrue(page.answer.contains("env 传值范围不正确"))
        page.call("XSPushApi.registerPushListener")
        page.call("XSPushApi.initPush", "{\"appId\":\"gt-app\",\"env\":\"test\"}")
        assertEquals("{\"data\":{},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}", page.answer)
        val (path, device) = report()
        assertEquals("/report/device", path)
        assertEquals("android-1", device.getString("deviceId"))
        assertEquals("gt-app", device.getString("pushAppId"))
        // The first device report has no clientId. The report sent after the services run carries
        // the id that the page also receives.
        assertFalse(device.has("clientId"))

        runStartedServices()
        val clientId = handled("XSPushApi.onReceiveClientId").getString("clientId")
        assertEquals(clientId, report().second.getString("clientId"))
        val stored = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The client id is also stored in the "FlutterSharedPreferences" file under the "flutter."
        // key prefix.
        assertEquals(clientId, stored.getString("flutter.key_push_client_id", ""))

        // After the pause and resume, the listener is registered again before more events are
        // delivered.
        screen.pause().resume()
        page.call("XSPushApi.registerPushListener")
        getui(Intent().putExtra(GTIntentService.TRANSMIT, GTTransmitMessage("{\"msgId\":42}".toByteArray(), "task-1", "msg-1", "p1")))
        val (eventPath, event) = report()
        assertEquals("/report/message/event" to 42L, eventPath to event.getLong("msgId"))
        // A transmitted message is reported with pushType 2, and its msgId is read from the
        // payload JSON ({"msgId":42} gives 42).
        assertEquals(2, event.getInt("pushType"))
        val message = handled("XSPushApi.onReceiveMessageData")
        assertEquals("msg-1", message.getString("messageId"))
        assertEquals("{\"msgId\":42}", message.getString("payload"))
        val sent = lastMessageId()
        getui(Intent().putExtra(GTIntentService.TRANSMIT, GTTransmitMessage(null, "task-2", "msg-2", null)))
        // A null payload is still reported, with msgId 0.
        assertEquals(0L, report().second.getLong("msgId"))
        Host.waitFor { lastMessageId() != sent }
        // The callback id rises by exactly one, so the payload-less message reached the page once.
        assertEquals("the page got the message once", sent + 1, lastMessageId())

        page.call("XSPushApi.bindUser", "{\"userId\":\"u1\",\"bizType\":\"stock\",\"token\":\"t\"}")
        val (bindPath, bind) = report()
        assertEquals("/report/device/bind", bindPath)
        assertEquals("android-1/gt-app/u1", "${bind.getString("deviceId")}/${bind.getString("pushAppId")}/${bind.getString("userId")}")
        page.call("XSPushApi.unbindUser", "{\"userId\":\"u1\",\"bizType\":\"stock\",\"token\":\"t\"}")
        assertEquals("/report/device/unbind", report().first)
        // unbindUser leaves an empty string, not an absent key, since the null default is not
        // returned.
        assertEquals("", stored.getString("flutter.key_push_client_id", null))
        server.shutdown()
    }
}

package app.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.host.Host
import app.logging.HttpHelper
import app.logging.PrefsHolder
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.ixlelin.template.activity.BlankActivity
import com.ixmeto.xs_push_plugin.route.RouteActivity
import com.ixmeto.xs_push_plugin.vendor.XsIntentService
import okhttp3.Interceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/** XSPushApi and the Getui service; the backend is this machine's server. The push centre lives for the process, so each class is one. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { dispatcher = QueueDispatcher().apply { setFailFast(MockResponse()) }; start() }
    private val page = Host.page(Host.openMiniProgram("https://app.example/index.html").get())

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        page.call("_dsb.dsinit")
        // The backend addresses stay as the code gives them; this machine's server answers them.
        HttpHelper.okHttpClient = HttpHelper.okHttpClient.newBuilder().addInterceptor(Interceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(server.url(chain.request().url.encodedPath)).build())
        }).build()
    }

    private fun report(): Pair<String, JSONObject> =
        server.takeRequest(10, TimeUnit.SECONDS)!!.let { it.path!! to JSONObject(it.body.readUtf8()) }

    /** Runs the services the SDK started, as Android would. */
    @Suppress("UNCHECKED_CAST")
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
        }
    }

    private fun getui(event: Intent) {
        GTIntentService.deliver(app, XsIntentService::class.java, event)
        runStartedServices()
    }

    private fun handled(handler: String): JSONObject {
        Host.waitFor { page.lastScript.orEmpty().contains(handler) }
        val message = JSONObject(page.lastScript!!.substringAfter("(").substringBeforeLast(")"))
        assertEquals(handler, message.getString("method"))
        return JSONObject(JSONArray(message.getString("data")).getString(0)).getJSONObject("data")
    }

    @Test
    fun initBindAndUnbindAreReportedAndEventsReachThePage() {
        page.call("XSPushApi.bindUser", "{\"userId\":\"u1\",\"bizType\":\"stock\",\"token\":\"t\"}")
        page.call("XSPushApi.initPush", "{\"appId\":\"gt-app\",\"env\":\"dev\"}")
        assertTrue(page.answer.contains("env 传值范围不正确"))
        page.call("XSPushApi.registerPushListener")
        page.call("XSPushApi.initPush", "{\"appId\":\"gt-app\",\"env\":\"test\"}")
        assertEquals("{\"data\":{},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}", page.answer)
        val (path, device) = report()
        assertEquals("/report/device", path)
        assertEquals("android-1", device.getString("deviceId"))
        assertEquals("gt-app", device.getString("pushAppId"))
        assertFalse(device.has("clientId"))

        runStartedServices()
        val clientId = handled("XSPushApi.onReceiveClientId").getString("clientId")
        assertEquals(clientId, report().second.getString("clientId"))
        val stored = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals(clientId, stored.getString("flutter.key_push_client_id", ""))

        getui(Intent().putExtra(GTIntentService.TRANSMIT, GTTransmitMessage("{\"msgId\":42}".toByteArray(), "task-1", "msg-1", "p1")))
        val (eventPath, event) = report()
        assertEquals("/report/message/event" to 42L, eventPath to event.getLong("msgId"))
        assertEquals(2, event.getInt("pushType"))
        val message = handled("XSPushApi.onReceiveMessageData")
        assertEquals("msg-1", message.getString("messageId"))
        assertEquals("{\"msgId\":42}", message.getString("payload"))
        getui(Intent().putExtra(GTIntentService.TRANSMIT, GTTransmitMessage(null, "task-2", "msg-2", null)))
        assertEquals(0L, report().second.getLong("msgId"))

        page.call("XSPushApi.bindUser", "{\"userId\":\"u1\",\"bizType\":\"stock\",\"token\":\"t\"}")
        val (bindPath, bind) = report()
        assertEquals("/report/device/bind", bindPath)
        assertEquals("android-1/gt-app/u1", "${bind.getString("deviceId")}/${bind.getString("pushAppId")}/${bind.getString("userId")}")
        page.call("XSPushApi.unbindUser", "{\"userId\":\"u1\",\"bizType\":\"stock\",\"token\":\"t\"}")
        assertEquals("/report/device/unbind", report().first)
        assertEquals("", stored.getString("flutter.key_push_client_id", null))
        server.shutdown()
    }
}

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

/** Notifications from the Getui service, their click screens, and command results. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {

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
    fun notificationsAreReportedAndAClickOpensTheAppOnItsLink() {
        page.call("XSPushApi.initPush", "{\"appId\":\"gt-app\",\"isRelease\":false}")
        runStartedServices()
        assertEquals(listOf("/report/device", "/report/device"), listOf(report().first, report().first))
        page.call("XSPushApi.registerPushListener")
        val notification = GTNotificationMessage("task-3", "msg-3", "行情", "上涨")
        getui(Intent().putExtra(GTIntentService.ARRIVED, notification))
        val arrived = report().second
        assertEquals("ma/1/task-3", "${arrived.getString("action")}/${arrived.getInt("pushType")}/${arrived.getString("taskId")}")
        assertEquals("上涨", handled("XSPushApi.onNotificationMessageArrived").getString("content"))
        getui(Intent().putExtra(GTIntentService.CLICKED, notification))
        assertEquals("行情", handled("XSPushApi.onNotificationMessageClicked").getString("title"))

        val click = Intent(app, RouteActivity::class.java).putExtra("ROUTE_KEY", notification).putExtra("msgId", 7L)
        assertTrue(Robolectric.buildActivity(RouteActivity::class.java, click).setup().get().isFinishing)
        val (path, clicked) = report()
        assertEquals("/report/message/event", path)
        assertEquals("mc/7/android-1", "${clicked.getString("action")}/${clicked.getLong("msgId")}/${clicked.getString("deviceId")}")

        getui(Intent().putExtra(GTIntentService.COMMAND, SetTagCmdMessage("sn1", "20002")))
        assertTrue(ShadowLog.getLogsForTag("XS_PUSH_TAG").any { it.msg.endsWith("text = 设置标签失败，频率过快") })

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("gtpushscheme://com.ixlelin.stock.android/detail")).putExtra("payload", "xsapp://open#page=b")
        assertTrue(Host.endsProcess { Robolectric.buildActivity(BlankActivity::class.java, link).setup() })
        assertEquals("xsapp://openpage=b", PrefsHolder.sharedPreferences.getString("key_uri", ""))
        server.shutdown()
    }
}

package app.push

import android.app.Service
import android.content.Intent
import android.provider.Settings
import app.host.Host
import app.logging.HttpHelper
import com.igexin.sdk.GTIntentService
import com.ixmeto.xs_push_plugin.vendor.XsIntentService
import okhttp3.Interceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * A mini-program page with XSPushApi, the backend on this machine's server, and the Getui service
 * run as Android would. The push centre lives for the process, so each test class is one.
 */
abstract class PushPage {

    protected val app = RuntimeEnvironment.getApplication()
    protected val server = MockWebServer().apply { dispatcher = QueueDispatcher().apply { setFailFast(MockResponse()) }; start() }
    protected val screen = Host.openMiniProgram("https://app.example/index.html")
    protected val page = Host.page(screen.get())

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        page.call("_dsb.dsinit")
        // The backend addresses stay as the code gives them; this machine's server answers them.
        HttpHelper.okHttpClient = HttpHelper.okHttpClient.newBuilder().addInterceptor(Interceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(server.url(chain.request().url.encodedPath)).build())
        }).build()
    }

    protected fun report(): Pair<String, JSONObject> =
        server.takeRequest(10, TimeUnit.SECONDS)!!.let { it.path!! to JSONObject(it.body.readUtf8()) }

    /** Runs the services the SDK started, as Android would. */
    @Suppress("UNCHECKED_CAST")
    protected fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
        }
    }

    protected fun getui(event: Intent) {
        GTIntentService.deliver(app, XsIntentService::class.java, event)
        runStartedServices()
    }

    /** The last message the bridge sent the page. */
    private fun lastMessage() = JSONObject(page.lastScript!!.substringAfter("(").substringBeforeLast(")"))

    /** The id that the bridge gave the last message it sent the page. */
    protected fun lastMessageId() = lastMessage().getInt("callbackId")

    protected fun handled(handler: String): JSONObject {
        Host.waitFor { page.lastScript.orEmpty().contains(handler) }
        val message = lastMessage()
        assertEquals(handler, message.getString("method"))
        return JSONObject(JSONArray(message.getString("data")).getString(0)).getJSONObject("data")
    }
}

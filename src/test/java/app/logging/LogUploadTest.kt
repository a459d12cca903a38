/*
 * Checks that three taps on the upload view of the main activity send the logs. The first request
 * asks for a client token. The second is an upload carrying that token and a zip with the log
 * file. A success toast then follows. A dispatcher answers the two endpoints and returns 404 for
 * anything else. An interceptor added to HttpHelper's shared client reroutes every request to this
 * server by path.
 */
package app.logging

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import app.host.Host
import com.ixlelin.stock.android.R
import com.ixlelin.template.activity.MainActivity
import com.ixmeto.library.activity.LogActivity
import okhttp3.Interceptor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/** The log files belong to the process, so the upload runs in a process of its own. */
@RunWith(RobolectricTestRunner::class)
class LogUploadTest {

    @Test
    fun threeTapsOnTheSplashUploadTheZippedLogs() {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Matched on path only, since the interceptor keeps the path and replaces the host.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/oauth/token/requestClientToken" -> MockResponse().setBody("{\"code\":1001,\"data\":{\"access_token\":\"tk\"},\"message\":\"\",\"success\":true}")
                "/api/uploadLogs" -> MockResponse().setBody("{\"code\":0,\"data\":{\"cdnPath\":\"https://cdn.example/logs.zip\"},\"message\":\"\",\"success\":true}")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The token and upload addresses stay as the code gives them; this machine's server answers them.
        HttpHelper.okHttpClient = HttpHelper.okHttpClient.newBuilder().addInterceptor(Interceptor { chain ->
            val original = chain.request().url
            // Only the encoded path is carried over, so any query string is dropped.
            chain.proceed(chain.request().newBuilder().url(server.url(original.encodedPath)).build())
        }).build()
        Host.installProviders()
        XsLogger.logInfo("before upload")
        // Written with commit, so the value is stored before the activity is built.
        PrefsHolder.editor.putBoolean("key_agreement", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val upload = activity.findViewById<View>(R.id.rlUpload)
        // Three clicks in a row on the same view are what start the upload.
        repeat(3) { upload.performClick() }
        // Each takeRequest waits up to 10 s, and paths under /application/ are skipped. The first
        // two requests left should be the token request, then the upload.
        val requests = generateSequence { server.takeRequest(10, TimeUnit.SECONDS) }
            .filter { !it.path!!.startsWith("/application/") }
        // If fewer than two requests arrive in time, the sequence ends at the null and the
        // destructuring of the list fails.
        val (token, logs) = requests.take(2).toList()
        assertEquals("/oauth/token/requestClientToken", token.path)
        assertEquals("/api/uploadLogs", logs.path)
        assertEquals("tk", logs.getHeader("Authorization"))
        val body = logs.body.readByteArray()
        // The body is multipart, so the zip begins at its first PK signature. ISO-8859-1 maps each
        // byte to one char, so the string index equals the byte offset.
        val zip = body.copyOfRange(String(body, Charsets.ISO_8859_1).indexOf("PK"), body.size)
        val names = ZipInputStream(zip.inputStream()).use { generateSequence { it.nextEntry?.name }.toList() }
        assertTrue(names.contains("xsapi-log.glog"))
        // The toast follows the upload answer on the main looper, so the test waits for it.
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "日志上传成功" }
        assertEquals("日志上传成功", ShadowToast.getTextOfLatestToast())
        server.shutdown()
    }
}

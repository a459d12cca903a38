/*
 * Drives the device, map, network, payment mini-program and cloud-call bridge APIs of an opened
 * page. It checks both what each call answers and what reached the device: started intents, the
 * clipboard, window brightness, cache files and requests recorded by a local server. Each test
 * gets a fresh page and server, and the server is shut down after the test. Calls that answer at
 * once are read from page.answer directly. Calls that answer from background work go through
 * answerOf, which waits for the callback.
 */
package app.plugins

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import app.host.Host
import app.ui.defaults.UnsetDefaults
import com.ixlelin.stock.android.R
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.ixmeto.library.activity.LogActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DevicePluginsTest {

    private val activity = Host.openMiniProgram("https://app.example/index.html").get()
    private val page = Host.page(activity)
    /**
     * Started for each test instance and shut down in stop.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * The shadow package manager lets tests install packages and edit the app's metadata.
     */
    private val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    @After
    fun stop() = server.shutdown()

    /**
     * Installs a package entry that has only its name set.
     */
    private fun install(packageName: String) = packages.installPackage(PackageInfo().also { it.packageName = packageName })

    /**
     * Makes the call, then lets work run until the evaluated script belongs to this call's
     * callback. waitFor gives up silently after about 10 s, so a missing answer shows up as a
     * failed assertion.
     */
    private fun answerOf(call: () -> Unit): String {
        call()
        Host.waitFor { page.lastScript.orEmpty().startsWith(page.callback) }
        return page.answer
    }

    @Test
    fun deviceApiReachesTheDevice() {
        // A write and then a read on the clipboard service.
        page.call("XSDeviceApi.writeClipBoard", "{\"content\":\"复制的内容\"}")
        page.call("XSDeviceApi.readClipBoard")
        assertTrue(page.answer.contains("\"content\":\"复制的内容\""))
        page.call("XSDeviceApi.makePhoneCall", "{\"phone\":\"10086\"}")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:10086", dial.dataString)
        // 0.3 is expected both in the stored default and on the next activity's window, so the
        // brightness carries over to later screens.
        page.call("XSDeviceApi.setScreenBrightness", "{\"value\":0.3}")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.3f, UnsetDefaults.unsetFloat)
        val next = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        assertEquals(0.3f, next.window.attributes.screenBrightness)
        // With activity checking on, starting an intent that no activity resolves throws, so
        // openBrowser answers with its failure message. The check is turned off again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        page.call("XSDeviceApi.openBrowser", "{\"url\":\"https://app.example/help\"}")
        assertEquals("{\"flag\":\"fail\",\"code\":-1,\"msg\":\"跳转外部浏览器失败,请手动去打开\"}", page.answer)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        // 2048 bytes is 2048/1024 = 2.00 KB, the size string the cache-size call is expected to
        // report.
        val cached = File(activity.cacheDir, "page.bin").apply { writeBytes(ByteArray(2048)) }
        page.call("XSDeviceApi.getCacheSize")
        assertTrue(page.answer.contains("\"size\":\"2.00KB\""))
        page.call("XSDeviceApi.cleanCache")
        assertFalse(cached.exists())
    }

    @Test
    fun mapSheetListsInstalledMapsAndOpensTheRoute() {
        // No map package is installed yet, so no sheet appears.
        page.call("XSDeviceApi.openMapApp", "{\"longitude\":\"116.39\",\"latitude\":\"39.90\"}")
        assertEquals(null, ShadowDialog.getLatestDialog())
        // Installs one map package, so the sheet shows that entry and hides the other.
        install("com.autonavi.minimap")
        page.call("XSDeviceApi.openMapApp", "{\"longitude\":\"116.39\",\"latitude\":\"39.90\"}")
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.tv_map_baidu).visibility)
        sheet.findViewById<View>(R.id.tv_map_gaode).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val route = shadowOf(activity).nextStartedActivity
        // The route URI carries the destination latitude as it was sent, 39.90 as a string.
        assertTrue(route.dataString!!.startsWith("amapuri://route/plan"))
        assertTrue(route.dataString!!.contains("dlat=39.90"))
    }

    @Test
    fun networkApiRequestsAndDownloads() {
        server.enqueue(MockResponse().setBody("{\"ok\":1}"))
        val url = server.url("/api/items").toString()
        // With method Get, params become the query string and headers are sent as given. The JSON
        // number 1 comes back as 1.0 after parsing.
        val got = answerOf { page.call("XSNetworkApi.request", "{\"url\":\"$url\",\"method\":\"Get\",\"params\":{\"page\":2},\"headers\":{\"X-Token\":\"t\"}}") }
        assertEquals("{\"data\":{\"ok\":1.0},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}", got)
        val get = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/items?page=2", get.path)
        assertEquals("t", get.getHeader("X-Token"))
        server.enqueue(MockResponse().setBody("[1]"))
        // With no method given, the request is expected to be a POST with params as a JSON body.
        answerOf { page.call("XSNetworkApi.request", "{\"url\":\"$url\",\"params\":{\"name\":\"n\"}}") }
        val post = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", post.method)
        assertEquals("{\"name\":\"n\"}", post.body.readUtf8())
        server.enqueue(MockResponse().setBody("file body"))
        // The path cut from the answer must hold the downloaded body.
        val saved = answerOf { page.call("XSNetworkApi.downloadFile", "{\"fileUrl\":\"${server.url("/files/report.txt")}\"}") }
        val path = saved.substringAfter("\"path\":\"").substringBefore("\"")
        assertEquals("file body", File(path).readText())
        assertEquals("/files/report.txt", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // A 404 must give the download failure answer rather than a saved file.
        server.enqueue(MockResponse().setResponseCode(404).setBody("not found"))
        val missing = answerOf { page.call("XSNetworkApi.downloadFile", "{\"fileUrl\":\"${server.url("/files/gone.txt")}\"}") }
        assertEquals("{\"flag\":\"fail\",\"code\":-1,\"msg\":\"下载失败，请重试\"}", missing)
        // Takes the 404's record off the queue, so the next takeRequest gets the upload.
        server.takeRequest(5, TimeUnit.SECONDS)
        val upload = File(activity.cacheDir, "photo.jpg").apply { writeText("jpeg") }
        server.enqueue(MockResponse().setBody("{\"id\":7}"))
        val uploaded = answerOf {
            // A null param is allowed alongside the file. The multipart body must hold the file
            // name, its content and the kind value.
            page.call("XSNetworkApi.uploadFile", "{\"url\":\"${server.url("/upload")}\",\"fileKey\":\"file\",\"fileName\":\"p.jpg\",\"filePath\":\"$upload\",\"params\":{\"kind\":\"avatar\",\"note\":null}}")
        }
        assertTrue(uploaded.contains("\"id\":7.0"))
        val multipart = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        assertTrue(multipart.contains("filename=\"p.jpg\"") && multipart.contains("jpeg") && multipart.contains("avatar"))
        // A 500 must give the upload failure message; the whole answer is passed as the assertion
        // text.
        server.enqueue(MockResponse().setResponseCode(500))
        val refused = answerOf {
            page.call("XSNetworkApi.uploadFile", "{\"url\":\"${server.url("/upload")}\",\"fileKey\":\"file\",\"fileName\":\"p.jpg\",\"filePath\":\"$upload\"}")
        }
        assertTrue(refused, refused.contains("图片上传失败"))
        server.takeRequest(5, TimeUnit.SECONDS)
        // A malformed URL and a closed server must both answer fail with the request-failed
        // prefix.
        assertTrue(answerOf { page.call("XSNetworkApi.request", "{\"url\":\"not a url\",\"method\":\"Get\"}") }.contains("请求失败："))
        // Started and shut down at once, so requests to its port are refused.
        val closed = MockWebServer().apply { start(); shutdown() }.url("/api/items")
        val failed = answerOf { page.call("XSNetworkApi.request", "{\"url\":\"$closed\"}") }
        assertTrue(failed, failed.contains("请求失败："))
    }

    @Test
    fun alipayOpensItsMiniProgramOnlyWhenInstalled() {
        // Three steps give three answers: first not installed, then installed with an empty appId,
        // then a full call.
        page.call("XSAlipayApi.openMiniProgram", "{\"appId\":\"2021\"}")
        assertEquals("{\"flag\":\"fail\",\"code\":-1,\"msg\":\"调用失败，手机未安装支付宝\"}", page.answer)
        install("com.eg.android.AlipayGphone")
        page.call("XSAlipayApi.openMiniProgram", "{\"appId\":\"\"}")
        assertEquals("{\"flag\":\"fail\",\"code\":-1,\"msg\":\"调用失败，appId 为空\"}", page.answer)
        page.call("XSAlipayApi.openMiniProgram", "{\"appId\":\"2021\",\"page\":\"pages/index\",\"query\":\"a=1&b=2\"}")
        val started = shadowOf(activity).nextStartedActivityForResult
        // page and query go as parameters, with query URL-encoded so that a=1&b=2 stays one value:
        // a%3D1%26b%3D2.
        assertEquals("alipays://platformapi/startapp?appId=2021&page=pages/index&query=a%3D1%26b%3D2", started.intent.dataString)
    }

    @Test
    fun wxCloudCallsTheContainerThroughTheGateway() {
        // Points the gateway metadata at the local server, so the cloud request is sent there.
        packages.getInternalMutablePackageInfo(activity.packageName).applicationInfo!!.metaData
            .putString("wxCloudGateway", server.url("/").toString())
        server.enqueue(MockResponse().setResponseCode(201).setBody("created"))
        val got = answerOf {
            page.call("XSWxCloudApi.request", "{\"url\":\"https://svc.example/api/order\",\"appKeyId\":\"id\",\"appKey\":\"key\",\"body\":\"{}\"}")
        }
        assertTrue(got.contains("\"statusCode\":201"))
        assertTrue(got.contains("\"data\":\"created\""))
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        // Only the target URL's path reaches the server. Its host goes in the Host header and the
        // key id in X-WX-APPKEYID.
        assertEquals("/api/order", request.path)
        assertEquals("svc.example", request.getHeader("Host"))
        assertEquals("id", request.getHeader("X-WX-APPKEYID"))
        // Without appKeyId and appKey the call fails the key check.
        page.call("XSWxCloudApi.request", "{\"url\":\"https://svc.example/api/order\"}")
        assertEquals("{\"flag\":\"fail\",\"code\":-1,\"msg\":\"appKeyId和AppKey校验失败\"}", page.answer)
    }
}

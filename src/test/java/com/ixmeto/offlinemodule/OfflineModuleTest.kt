/*
 * Runs the offline module loader against a mock server whose dispatcher serves a manifest for
 * module main and a zip package for the current version. Tests change version and slowPackage
 * while a test is running. The tests open offline mini program screens and look at the entry URL
 * that gets loaded, and at package files served by intercepting web requests. They also cover the
 * loading layer and a reload only for a new version. Further cases are a later load overtaking a
 * download, the not-registered error, and local-first loading that offers a newer candidate.
 */
package com.ixmeto.offlinemodule

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.jsbridge.XsChromeClient
import com.ixlelin.stock.android.R
import com.ixmeto.library.activity.WebViewActivity
import app.host.Host
import app.jsbridge.OfflineWebViewClient
import app.mode.NetworkMode
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class OfflineModuleTest {

    private val server = MockWebServer()
    /**
     * This version appears in both the manifest and the package path, so changing it makes the
     * next manifest fetch name a different zip.
     */
    private var version = "1"
    /**
     * When set, the package body is delayed by 600 ms, so another load can overtake it while it
     * downloads.
     */
    private var slowPackage = false

    init {
        server.dispatcher = object : Dispatcher() {
            // Every path except the main manifest and the current version's package gets a 404. A
            // package URL from an earlier version therefore no longer resolves, and other module
            // ids get no manifest.
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.requestUrl!!.encodedPath) {
                "/modules/main" -> MockResponse().setBody(
                    "{\"moduleId\":\"main\",\"env\":\"\",\"version\":\"$version\"," +
                            "\"entryUrl\":\"https://main.offline.example/index.html\"," +
                            "\"packageUrl\":\"${server.url("/packages/main-$version.zip")}\"}"
                )
                "/packages/main-$version.zip" -> MockResponse().setBody(Buffer().write(zip("v$version")))
                    .setBodyDelay(if (slowPackage) 600L else 0L, java.util.concurrent.TimeUnit.MILLISECONDS)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * Builds a package holding index.html and js/app.js, each carrying the given text, so a test
     * can tell which version was served.
     */
    private fun zip(text: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<html>$text</html>".toByteArray())
            it.putNextEntry(ZipEntry("js/app.js"))
            it.write("console.log('$text')".toByteArray())
        }
        return bytes.toByteArray()
    }

    /**
     * A minimal GET request for a sub-resource, enough to pass to shouldInterceptRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun moduleLoadsIntoTheScreenAndItsFilesAreServedFromThePackage() {
        val page = Host.page(Host.openMiniProgram("main", NetworkMode.OFFLINE, moduleServer = server.url("/").toString()).get())
        Host.waitFor { page.inner.lastLoadedUrl != null }
        assertEquals("https://main.offline.example/index.html", page.inner.lastLoadedUrl)
        assertTrue(page.webView.offlineLoaded)
        // The query string is ignored when the request is matched to a package file. So app.js?t=1
        // is served from js/app.js, with a JavaScript mime type.
        val response = OfflineWebViewClient().shouldInterceptRequest(page.webView, request("https://main.offline.example/js/app.js?t=1"))!!
        assertEquals("console.log('v1')", response.data.reader().readText())
        assertEquals("text/javascript", response.mimeType)
    }

    @Test
    fun loadingLayerShowsWhileTheModuleLoadsAndHidesWhenThePageIsReady() {
        val activity = Host.openMiniProgram("main", NetworkMode.OFFLINE, moduleServer = server.url("/").toString(), showLoading = true).get()
        val page = Host.page(activity)
        Host.waitFor { page.inner.lastLoadedUrl != null }
        val loadLayout = page.webView.loadLayout
        assertEquals(View.VISIBLE, loadLayout.visibility)
        // While the module loads, the layer shows 70%. Progress 100 from the chrome client then
        // hides it.
        assertEquals("70%", loadLayout.findViewById<TextView>(R.id.tv_progress).text.toString())
        XsChromeClient().onProgressChanged(page.webView, 100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, loadLayout.visibility)
    }

    @Test
    fun checkUpdateReloadsThePageOnlyForAnotherVersion() {
        val page = Host.page(Host.openMiniProgram("main", NetworkMode.OFFLINE, moduleServer = server.url("/").toString()).get())
        Host.waitFor { page.inner.lastLoadedUrl != null }
        fun checkUpdate() {
            // lastUrl is cleared by reflection, so a null lastLoadedUrl afterwards shows that no
            // reload happened.
            ReflectionHelpers.setField(page.inner, "lastUrl", null)
            val requests = server.requestCount
            page.call("XSMiniProgramApi.checkUpdate")
            // Waits until the check has reached the server before judging whether the page
            // reloaded.
            Host.waitFor { server.requestCount > requests }
        }
        checkUpdate()
        // Several rounds of idling and sleeping give any reload time to arrive. With the same
        // version, none does.
        repeat(15) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(page.inner.lastLoadedUrl)
        version = "2"
        checkUpdate()
        Host.waitFor { page.inner.lastLoadedUrl != null }
        assertEquals("https://main.offline.example/index.html", page.inner.lastLoadedUrl)
        // Version 2 reloads the entry URL and becomes the current module.
        assertEquals("2", page.webView.moduleContext!!.currentModule().version)
    }

    @Test
    fun aViewThatAnOfflineScreenLeftShowsAWebPageInTheNextScreen() {
        val controller = Host.openMiniProgram("main", NetworkMode.OFFLINE, moduleServer = server.url("/").toString())
        val page = Host.page(controller.get())
        Host.waitFor { page.inner.lastLoadedUrl != null }
        controller.pause().stop().destroy()
        val intent = Intent(controller.get(), WebViewActivity::class.java).putExtra("key_url", "https://h5.example/")
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // After the offline screen is destroyed, the web screen takes over the same web view. The
        // view then loads the plain URL and is no longer marked as offline-loaded.
        assertSame(page.webView, screen.webView)
        assertEquals("https://h5.example/", page.inner.lastLoadedUrl)
        assertFalse(page.webView.offlineLoaded)
    }

    @Test
    fun aModuleStillLoadingLeavesThePageToTheOneAskedForAfterIt() {
        slowPackage = true
        val page = Host.page(Host.openMiniProgram("main", NetworkMode.OFFLINE, moduleServer = server.url("/").toString()).get())
        // Two requests mean the manifest has been fetched and the slow package download has begun.
        Host.waitFor { server.requestCount >= 2 }
        // A later load asked for while the package is still downloading takes over. Main's entry
        // URL is never loaded, and the error shown comes from the later load.
        page.webView.loadUrl("nothing")
        val error = page.webView.loadLayout.findViewById<TextView>(R.id.tv_error)
        Host.waitFor { error.text.isNotEmpty() }
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(page.inner.lastLoadedUrl)
        assertEquals("离线包未注册", error.text.toString())
    }

    @Test
    fun unknownModuleEndsNotRegisteredShownAsTheError() {
        val activity = Host.openMiniProgram("nothing", NetworkMode.OFFLINE, moduleServer = server.url("/").toString()).get()
        val loadLayout = activity.webViewContainer.xsWebView.loadLayout
        val error = loadLayout.findViewById<android.widget.TextView>(com.ixlelin.stock.android.R.id.tv_error)
        Host.waitFor { error.text.isNotEmpty() }
        assertEquals("离线包未注册", error.text.toString())
    }

    @Test
    fun localFirstShowsTheKeptPackageAndOffersTheNewerOne() {
        Host.installProviders()
        OfflineModuleApp.serverUrl = server.url("/").toString()
        // The first loader uses REMOTE_FIRST, and the test waits until it has a manifest, so
        // version 1 is kept locally.
        val first = of(OfflineModule("main", "", ""), kotlinx.coroutines.MainScope())
        first.load(LoadMode.REMOTE_FIRST)
        Host.waitFor { first.currentModule().mppManifest != null }
        version = "2"
        val second = of(OfflineModule("main", "", ""), kotlinx.coroutines.MainScope())
        val offered = mutableListOf<MppManifest?>()
        kotlinx.coroutines.MainScope().launch { second.candidateModule().collect { offered.add(it) } }
        second.load(LoadMode.LOCAL_FIRST)
        // LOCAL_FIRST keeps version 1 as the current module while offering candidates. Version 2
        // arrives as a candidate, and its files are unpacked into a sibling folder named 2.
        Host.waitFor { offered.lastOrNull()?.version == "2" }
        assertEquals("1", second.currentModule().version)
        assertEquals(listOf("1", "2"), offered.filterNotNull().map { it.version })
        assertTrue(File(second.currentModule().localPath).parentFile!!.resolve("2/index.html").readText().contains("v2"))
        val scope = kotlinx.coroutines.MainScope()
        val third = of(OfflineModule("main", "", ""), scope)
        val requests = server.requestCount
        third.load(LoadMode.LOCAL_FIRST)
        // A third LOCAL_FIRST loader starts from version 2, which the second loader kept, and adds
        // exactly one request. Waiting until the scope has no child jobs means its background work
        // has ended.
        Host.waitFor { scope.coroutineContext.job.children.none() }
        assertEquals("2", third.currentModule().version)
        assertEquals(requests + 1, server.requestCount)
    }

    @Test
    fun olderMiniProgramScreenLoadsModulesAndFallsBackToTheUrlInAutoMode() {
        Host.installProviders()
        // Debug is turned on and the global module server URL is set before the older screen is
        // opened through the intent that navigate starts.
        app.core.DebugConfig.debugEnabled = true
        OfflineModuleApp.serverUrl = server.url("/").toString()
        val application = org.robolectric.RuntimeEnvironment.getApplication()
        fun open(moduleId: String, mode: NetworkMode): app.host.Page {
            com.ixmeto.webview.activity.MiniProgramActivity.navigate(application, moduleId, path = "#/home", offlineMode = mode)
            val intent = org.robolectric.Shadows.shadowOf(application).nextStartedActivity
            val screen = org.robolectric.Robolectric.buildActivity(com.ixmeto.webview.activity.MiniProgramActivity::class.java, intent).setup().get()
            return app.host.Page(screen.webView)
        }
        val main = open("main", NetworkMode.OFFLINE)
        Host.waitFor { main.inner.lastLoadedUrl != null }
        // The navigation path is appended to the module's entry URL.
        assertEquals("https://main.offline.example/index.html#/home", main.inner.lastLoadedUrl)
        val served = OfflineWebViewClient().shouldInterceptRequest(main.webView, request("https://main.offline.example/index.html"))!!
        assertEquals("<html>v1</html>", served.data.reader().readText())
        // In AUTO mode, an id that is a URL, for which the server has no manifest, ends with the
        // URL itself being loaded.
        val auto = open("https://h5.example/page", NetworkMode.AUTO)
        Host.waitFor { auto.inner.lastLoadedUrl != null }
        assertEquals("https://h5.example/page", auto.inner.lastLoadedUrl)
    }
}

/*
 * Exercises the web container of a mini program screen through the Host helper and its Page
 * wrapper, which calls the JavaScript bridge the way a page would and records the last evaluated
 * script and loaded URL. The tests check plugin answers for known and unknown methods, and reuse
 * of one web view by the next screen. They also check that native events wait for the page bridge,
 * along with back handling and the plain web screen with its page config. Each test instance opens
 * its own screen in the field initialisers.
 */
package app.webview

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import app.host.Host
import app.jsbridge.OfflineWebViewClient
import app.jsbridge.XsChromeClient
import com.ixlelin.stock.android.R
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContainerTest {

    /**
     * Field initialisers run once per test instance, so every test starts with a freshly opened
     * screen and its page wrapper.
     */
    private val controller = Host.openMiniProgram("https://app.example/index.html")
    private val activity = controller.get()
    private val page = Host.page(activity)

    @Test
    fun pageCallReachesPluginAndItsAnswerComesBack() {
        // The synchronous return only reports that the call was accepted. The plugin's data
        // arrives later as a script that calls the page's callback and then deletes that callback
        // from window.
        assertEquals("{\"code\":0}", page.call("XSBaseApi.getRuntime"))
        assertEquals(
            "${page.callback}({\"code\":0,\"data\":{\"data\":{\"isXs\":true},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}}.data);delete window.${page.callback}",
            page.lastScript
        )
        assertEquals("https://app.example/index.html", page.inner.lastLoadedUrl)
    }

    @Test
    fun unknownNamespaceOrMethodAnswersMinusOneAndHasNativeMethodAnswersInItsReturnValue() {
        assertEquals("{\"code\":-1}", page.call("XSNoSuchApi.getRuntime"))
        assertEquals("{\"code\":-1}", page.call("XSBaseApi.noSuchMethod"))
        val bridge = page.inner.getJavascriptInterface("_dsbridge")
        // hasNativeMethod is reached by reflection through the bridge's call method, with the
        // queried name and type wrapped in a data object.
        fun has(name: String) = bridge.javaClass.getMethod("call", String::class.java, String::class.java)
            .invoke(bridge, "_dsb.hasNativeMethod", "{\"data\":{\"name\":\"$name\",\"type\":\"all\"}}")
        assertEquals("{\"code\":0,\"data\":true}", has("XSBaseApi.getRuntime"))
        assertEquals("{\"code\":0,\"data\":false}", has("XSBaseApi.noSuchMethod"))
    }

    @Test
    fun aClosedScreenHandsItsViewToTheNextOneAndRebootRebuildsThePage() {
        // Once the page asks to exit and the screen is destroyed, the next screen receives the
        // very same web view object, which then loads the new URL.
        page.call("XSMiniProgramApi.exitMiniProgram")
        controller.pause().stop().destroy()
        val next = Host.openMiniProgram("https://app.example/next.html").get()
        assertSame(page.webView, next.webViewContainer.xsWebView)
        assertEquals("https://app.example/next.html", page.inner.lastLoadedUrl)
        page.call("XSMiniProgramApi.rebootMiniProgram")
        // The reboot does not happen at once. Idling the looper for 300 ms lets it run before the
        // rebuilt view is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val rebuilt = Host.page(next)
        assertTrue(rebuilt.webView.isAttachedToWindow)
        assertEquals("https://app.example/next.html", rebuilt.webView.curUrl)
        rebuilt.call("XSBaseApi.getRuntime")
        assertTrue(rebuilt.answer.contains("\"isXs\":true"))
    }

    @Test
    fun nativeEventsWaitForThePageBridge() {
        // Until _dsb.dsinit marks the page bridge ready, native events are held back. The dsinit
        // call then delivers the held event through window._handleMessageFromNative.
        page.webView.callH5("XSLifeApi.onPageResume")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(page.lastScript.orEmpty().contains("onPageResume"))
        page.call("_dsb.dsinit")
        assertTrue(page.lastScript!!.startsWith("window._handleMessageFromNative({\"method\":\"XSLifeApi.onPageResume\""))
    }

    @Test
    fun backAsksThePageAndFollowsNavigateBackEnable() {
        page.call("_dsb.dsinit")
        // When navigateBackEnable is false, back is passed to the page as onBackClick and the
        // activity stays open. When it is true, back finishes the activity.
        page.call("XSMiniProgramApi.navigateBackEnable", "{\"enable\":false}")
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.lastScript!!.contains("XSMiniProgramApi.onBackClick"))
        assertFalse(activity.isFinishing)
        page.call("XSMiniProgramApi.navigateBackEnable", "{\"enable\":true}")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun navigateFromAnActivityStartsTheScreenForAResult() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MiniProgramActivity.navigate(host, "main")!!.subscribe()
        val started = shadowOf(host).nextStartedActivityForResult
        // Subscribing to what navigate returns starts the mini program screen for a result, with
        // request code 999.
        assertEquals(999, started.requestCode)
        assertEquals(MiniProgramActivity::class.java.name, started.intent.component!!.className)
    }

    @Test
    fun closeLinkPressesBackAndTitleReachesTheToolbar() {
        XsChromeClient().onReceivedTitle(page.webView, "标题")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("标题", page.webView.xsToolbar.findViewById<TextView>(R.id.toolbarTitle).text.toString())
        assertTrue(OfflineWebViewClient().handleUrl("app://closeWebView", page.webView))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webViewActivityShowsAPageWithItsConfigAndPlugins() {
        val intent = android.content.Intent(activity, WebViewActivity::class.java)
            .putExtra("key_url", "https://h5.example/")
            .putExtra("key_page_config", WebViewActivity.PageConfig(toolbarColor = "#000000", headers = hashMapOf("X-A" to "1")))
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val h5 = app.host.Page(screen.webView)
        assertEquals("https://h5.example/", h5.inner.lastLoadedUrl)
        assertEquals("1", h5.inner.lastAdditionalHttpHeaders["X-A"])
        h5.call("_dsb.dsinit")
        assertTrue(h5.lastScript!!.contains("XSLifeApi.onPageResume"))
        h5.call("XSBaseApi.getRuntime")
        assertTrue(h5.answer.contains("\"isXs\":true"))
    }

    @Test
    fun progressShownBeforeANewViewIsAttachedOutlastsItsStartUp() {
        val view = XsWebView(activity)
        view.showFullLoading = true
        view.initLoading = true
        // The loading layer is shown at 70% before the view is attached to a window. The assertion
        // checks that attaching it and starting it up do not hide the layer again.
        view.showLoading(70, "资源加载中...")
        activity.setContentView(view.loadLayout)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(android.view.View.VISIBLE, view.loadLayout.visibility)
    }
}

/*
 * Follows page data into the debug console. With debug on, starting a page injects the debug
 * script. Then a log entry, storage items and a network request, made through the injected network
 * script, are fed in over the bridge. The test opens the console, picks the H5 entry, counts log
 * rows and network rows, opens a request's detail screen and expands its JSON response. Lists are
 * read by laying them out by hand.
 */
package app.normetra

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host.Host
import app.host.Page
import app.jsbridge.OfflineWebViewClient
import app.logging.PrefsHolder
import com.ixlelin.stock.android.R
import com.ixmeto.debug.DebugNetworkDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class H5DebugTest {

    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Lays the list out at 1000×5000 so its rows bind, then returns them in child order.
     */
    private fun layout(list: RecyclerView): List<View> {
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Depth-first search. It returns the view if it is a RecyclerView, otherwise the first list
     * found among its children. A leaf view fails the cast, which runCatching turns into no
     * result, and first() throws if no list exists at all.
     */
    private fun listIn(view: View): RecyclerView =
        view as? RecyclerView ?: (0 until (view as android.view.ViewGroup).childCount)
            .mapNotNull { runCatching { listIn(view.getChildAt(it)) }.getOrNull() }.first()

    /** Runs the injected XsNetworkSDK.js in a script engine, as the page does, for one request that answers [response]. */
    private fun pageRequest(page: Page, response: String) {
        val script = Context.enter()
        try {
            // -1 makes the engine interpret the scripts rather than compile them.
            script.optimizationLevel = -1
            val scope = script.initStandardObjects()
            // Exposes the web view's registered bridge object to the scripts under _dsbridge, as
            // the page sees it.
            ScriptableObject.putProperty(scope, "_dsbridge", Context.javaToJS(page.inner.getJavascriptInterface("_dsbridge"), scope))
            // A fake XMLHttpRequest whose send completes at once with status 200, two response
            // headers and the given body, then fires every listener. The body is pasted into a
            // single-quoted literal, so it must not contain a single quote.
            script.evaluateString(scope, """
                var window = this;
                function XMLHttpRequest() { this.listeners = []; }
                XMLHttpRequest.prototype = {
                    open: function () {}, setRequestHeader: function () {},
                    addEventListener: function (name, listener) { this.listeners.push(listener); },
                    getAllResponseHeaders: function () { return "content-type: application/json\r\nx-b: 2\r\n"; },
                    send: function () {
                        this.readyState = 4; this.status = 200; this.responseText = '$response';
                        this.listeners.forEach(function (listener) { listener(); });
                    }
                };""", "page", 1, null)
            // Evaluated after the fake, so XMLHttpRequest already exists when the network script
            // runs.
            script.evaluateString(scope, RuntimeEnvironment.getApplication().assets.open("XsNetworkSDK.js").reader().readText(), "XsNetworkSDK.js", 1, null)
            // One POST with a header and a body; this request is what the network tab later lists.
            script.evaluateString(scope, "var xhr = new XMLHttpRequest(); xhr.open('POST', 'https://api.example/items');" +
                    "xhr.setRequestHeader('X-A', '1'); xhr.send('page=1');", "page", 1, null)
        } finally {
            Context.exit()
        }
        // Runs the main-looper work that the bridge calls posted.
        looper.idle()
    }

    @Test
    fun pageDataReachesTheDebugSheetAndTheNetworkDetail() {
        Host.installProviders()
        PrefsHolder.editor.putBoolean("key_debug", true).putBoolean("key_debug_developer", false).commit()
        val activity = Host.openMiniProgram("https://app.example/index.html").get()
        val page = Host.page(activity)
        // Called by hand, as the web view does when navigation starts; the script that mentions
        // XSDebugApi.storage is evaluated as a result.
        OfflineWebViewClient().onPageStarted(page.webView, "https://app.example/index.html", null as Bitmap?)
        looper.idle()
        assertTrue(page.lastScript!!.contains("XSDebugApi.storage"))
        // args is a JSON string inside the JSON, hence the double escaping; it should give the
        // single log row counted below.
        page.call("XSDebugApi.log", "{\"method\":\"error\",\"args\":\"[\\\"boom\\\"]\"}")
        pageRequest(page, "{\"total\":3}")
        // The second item has no type and a null value; the bridge still answers directly with
        // code 0.
        val stored = page.call("XSDebugApi.storage", "{\"list\":[{\"type\":\"localStorage\",\"name\":\"token\",\"value\":\"t1\"},{\"name\":\"empty\",\"value\":null}]}")
        assertEquals("{\"code\":0}", stored)
        page.call("XSDebugApi.uploadLog")
        assertEquals("{\"data\":{},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}", page.answer)
        assertEquals("开始上传日志文件", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        val console = activity.webViewContainer.xsWebView.console!!
        console.entryButton!!.performClick()
        looper.idle()
        // The console's bottom sheet lists its functions, and the H5 entry opens the debug sheet
        // read below.
        val items = layout(console.bottomSheetDialog!!.findViewById(R.id.rv_panel_fun_list)!!)
        items.first { it.findViewById<TextView>(R.id.tv_fun_item_name).text == "H5调试" }.performClick()
        looper.idle()
        val sheet = ShadowDialog.getLatestDialog()
        val panel = sheet.findViewById<FrameLayout>(R.id.view_container)
        // The panel's first child holds the current tab's list; the single log call gives one row.
        val logs = layout(listIn(panel.getChildAt(0)))
        assertEquals(1, logs.size)
        val tabs = layout(sheet.findViewById(R.id.rv_debug_fun_list)!!)
        tabs.first { (it as TextView).text == "网络" }.performClick()
        val networks = layout(listIn(panel.getChildAt(0)))
        // Two network rows are expected, and the script's request is the second.
        assertEquals(2, networks.size)
        assertEquals("https://api.example/items", networks[1].findViewById<TextView>(R.id.tv_network_url).text.toString())
        networks[1].performClick()
        // The detail screen is started for result, so its intent is taken from that queue and
        // built as an activity of its own.
        val detail = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(DebugNetworkDetailActivity::class.java.name, detail.component!!.className)
        val screen = Robolectric.buildActivity(DebugNetworkDetailActivity::class.java, detail).setup().get()
        val rows = layout(screen.findViewById(R.id.rvDebugNetworkDetailList))
        assertTrue(rows.any { row -> row.findViewById<TextView>(R.id.tv_mini_program_info_content)?.text?.toString() == "https://api.example/items" })
        val response = rows.last().findViewById<RecyclerView>(R.id.tv_mini_program_info_content_json)
        assertTrue(response.isShown)
        // After the first JSON row is tapped, the list shows two rows: the object's summary and
        // its single field.
        layout(response).first().performClick()
        assertEquals(listOf("{1}", "\"total\": 3"), layout(response).map { (it as TextView).text.toString() })
    }
}

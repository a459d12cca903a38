/*
 * Drives each plugin of a mini-program page's JavaScript bridge under Robolectric and checks
 * page.answer, the JSON reply to each call. Methods are called by "Namespace.method" name, with an
 * optional JSON argument string. The field initialisers open a new mini-program activity for every
 * test instance, so state kept by that activity does not carry between tests. Global singletons
 * such as PrefsHolder, DebugConfig and ToastUtils.instance are not reset by this class. Successful
 * calls reply with the ok envelope, and failed calls reply with fail's envelope carrying the
 * plugin's message. Where a plugin posts its work to the main looper, the test idles the looper
 * before reading the result.
 */
package app.plugins

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.core.DebugConfig
import app.host.Host
import app.logging.PrefsHolder
import app.toast.ToastUtils
import com.ixlelin.stock.android.R
import com.ixmeto.library.activity.MiniProgramActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PagePluginsTest {

    /**
     * The controller is kept because the later Robolectric shadows act on the activity it built.
     */
    private val controller = Host.openMiniProgram("https://app.example/index.html")
    private val activity = controller.get()
    private val page = Host.page(activity)
    /**
     * The exact success envelope: empty data, flag "success", code 0 and msg "成功". Tests compare
     * replies to it as whole strings, so key order matters.
     */
    private val ok = "{\"data\":{},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}"

    /**
     * The failure envelope has no data key. msg goes in as written, so fail("未知权限") gives
     * {"flag":"fail","code":-1,"msg":"未知权限"}.
     */
    private fun fail(msg: String) = "{\"flag\":\"fail\",\"code\":-1,\"msg\":\"$msg\"}"

    @Test
    fun baseApiReportsTheSystemAndStartsTheUpgradeCheck() {
        page.call("XSBaseApi.getSystemInfo")
        assertTrue(page.answer.contains("\"platform\":\"Android\""))
        assertTrue(page.answer.contains("\"appId\":\"com.ixlelin.stock.android\""))
        // The server answers 500 because only the outgoing request is checked here. The ok reply
        // at the next step shows that upgrade answers before the release server responds.
        val releases = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)); start() }
        // commit() writes the setting before upgrade reads the server address from
        // "grape_setting.qt_server_url".
        PrefsHolder.editor.putString("grape_setting.qt_server_url", releases.url("/").toString()).commit()
        page.call("XSBaseApi.upgrade", "{\"checkMode\":\"GRAPE\",\"appId\":\"demo\"}")
        assertEquals(ok, page.answer)
        // takeRequest waits up to five seconds and returns null if nothing arrives, so !! fails
        // the test when no request was sent.
        val request = releases.takeRequest(5, TimeUnit.SECONDS)!!
        // appId travels twice, once in the query string and once in the JSON body checked next.
        assertEquals("/application/app/getReleasesAppVersion?appId=demo", request.path)
        assertTrue(request.body.readUtf8().contains("\"appId\":\"demo\""))
        releases.shutdown()
        page.call("XSBaseApi.finish")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun miniProgramApiSwitchesDebugAndOpensOtherModules() {
        // enableDebug writes the process-wide DebugConfig, which isDebug then reads back.
        page.call("XSMiniProgramApi.enableDebug", "{\"enable\":true}")
        assertTrue(DebugConfig.isDebugEnabled())
        page.call("XSMiniProgramApi.isDebug")
        assertEquals("{\"data\":{\"isDebug\":true},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}", page.answer)
        page.call("XSMiniProgramApi.getModuleInfo")
        // When no offline package info is present, getModuleInfo replies with this failure rather
        // than with empty data.
        assertEquals(fail("当前离线包 info 为 null"), page.answer)
        page.call("XSMiniProgramApi.navigateToMiniProgram", "{\"moduleId\":\"shop\",\"path\":\"?a=1\",\"mode\":\"ONLINE\"}")
        // navigateToMiniProgram starts an activity for result with request code 999 and passes
        // moduleId and path as intent extras.
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals(999, opened.requestCode)
        assertEquals("shop", opened.intent.getStringExtra("key_mini_app_module_id"))
        assertEquals("?a=1", opened.intent.getStringExtra("key_mini_app_path"))
        // switchMiniProgramEnv sets the result code -999888 and finishes the current screen.
        page.call("XSMiniProgramApi.switchMiniProgramEnv", "{\"moduleId\":\"shop\",\"env\":\"uat\"}")
        assertEquals(-999888, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // Host.endsProcess is true only when the block ends the process, which exitApp is expected
        // to do.
        assertTrue(Host.endsProcess { page.call("XSMiniProgramApi.exitApp") })
    }

    @Test
    fun toolBarShowsWithTitleAndColours() {
        page.call("XSToolBarApi.showToolBar", "{\"title\":\"商城\",\"backgroundColor\":\"#000000\"}")
        // showToolBar works on the main looper, so the looper is idled before the view is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ok.replace("{},", "{},"), page.answer)
        val toolbar = page.webView.xsToolbar
        assertEquals(View.VISIBLE, toolbar.visibility)
        val title = toolbar.findViewById<TextView>(R.id.toolbarTitle)
        assertEquals("商城", title.text.toString())
        // With a black background, the title text is white: 0xFFFFFFFF as an ARGB int.
        assertEquals(0xFFFFFFFF.toInt(), title.currentTextColor)
        // Passing show false hides the same toolbar, setting it to GONE rather than INVISIBLE.
        page.call("XSToolBarApi.showToolBar", "{\"show\":false}")
        assertEquals(View.GONE, toolbar.visibility)
    }

    @Test
    fun loadApiShowsPopupsOverlaysAndToasts() {
        page.call("XSLoadApi.showLoading", "{\"hint\":\"稍等\"}")
        // A hint makes showLoading create the shared popup in ToastUtils.instance.
        val popup = ToastUtils.instance.popup!!
        assertTrue(popup.isShowing)
        assertEquals("稍等", popup.binding.toastText.text.toString())
        // A second showLoading call without a hint hides the popup captured above.
        page.call("XSLoadApi.showLoading")
        assertFalse(popup.isShowing)
        page.call("XSLoadApi.dismissLoading")
        // dismissLoading also clears the reference, so popup becomes null.
        assertEquals(null, ToastUtils.instance.popup)
        page.call("XSLoadApi.showFullLoading", "{\"hint\":\"全屏\"}")
        // Full-screen loading uses the WebView's loadLayout overlay instead of the popup.
        assertEquals(View.VISIBLE, page.webView.loadLayout.visibility)
        page.call("XSLoadApi.showSuccess", "{\"hint\":\"完成\"}")
        // showSuccess builds a new popup after the dismissal above and puts its hint in the same
        // text view.
        assertEquals("完成", ToastUtils.instance.popup!!.binding.toastText.text.toString())
        page.call("XSLoadApi.showToast", "{\"hint\":\"\"}")
        // An empty hint counts as missing, so showToast replies with a failure.
        assertEquals(fail("调用失败，hint 为空"), page.answer)
    }

    @Test
    fun storageKeepsValuesUnderTheirDomain() {
        // setValue stores the value in shared preferences under "domain.key", here
        // "grape_setting.qt_server_url".
        page.call("XSSpApi.setValue", "{\"domain\":\"grape_setting\",\"key\":\"qt_server_url\",\"value\":\"https://qt.example/\"}")
        assertEquals("https://qt.example/", PrefsHolder.sharedPreferences.getString("grape_setting.qt_server_url", ""))
        page.call("XSSpApi.getValue", "{\"domain\":\"grape_setting\",\"key\":\"qt_server_url\"}")
        assertTrue(page.answer.contains("\"value\":\"https://qt.example/\""))
        page.call("XSSpApi.setValue", "{\"domain\":\"grape_setting2\",\"key\":\"k\",\"value\":\"kept\"}")
        // clearValue removes only keys of the named domain. "grape_setting2.k" survives even
        // though its name begins with "grape_setting".
        page.call("XSSpApi.clearValue", "{\"domain\":\"grape_setting\"}")
        assertFalse(PrefsHolder.sharedPreferences.contains("grape_setting.qt_server_url"))
        assertEquals("kept", PrefsHolder.sharedPreferences.getString("grape_setting2.k", ""))
        // Memory values are kept apart from preferences but are scoped by domain in the same way:
        // clearing "d" leaves "dd".
        page.call("XSSpApi.setMemoryValue", "{\"domain\":\"d\",\"key\":\"k\",\"value\":\"v\"}")
        page.call("XSSpApi.getMemoryValue", "{\"domain\":\"d\",\"key\":\"k\"}")
        assertTrue(page.answer.contains("\"value\":\"v\""))
        page.call("XSSpApi.setMemoryValue", "{\"domain\":\"dd\",\"key\":\"k\",\"value\":\"w\"}")
        page.call("XSSpApi.clearMemoryValue", "{\"domain\":\"d\"}")
        page.call("XSSpApi.getMemoryValue", "{\"domain\":\"dd\",\"key\":\"k\"}")
        assertTrue(page.answer.contains("\"value\":\"w\""))
        // A missing domain fails before any lookup is made.
        page.call("XSSpApi.getValue", "{\"key\":\"k\"}")
        assertEquals(fail("调用失败，domain 为空"), page.answer)
    }

    @Test
    fun permissionApiAsksAndExplainsARefusal() {
        // getPermission starts the system permission-request activity, whose intent lists the
        // permission names asked for.
        page.call("XSPermissionApi.getPermission", "{\"type\":\"Camera\"}")
        val asked = shadowOf(activity).nextStartedActivityForResult
        val names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertTrue(names.contains(Manifest.permission.CAMERA))
        // The "RxPermissions" fragment receives the result, so the test feeds the denial to it
        // directly.
        val fragment = activity.fragmentManager.findFragmentByTag("RxPermissions")!!
        @Suppress("DEPRECATION")
        fragment.onRequestPermissionsResult(asked.requestCode and 0xffff, names, intArrayOf(-1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(fail("Camera 权限获取失败"), page.answer)
        // A refusal both fails the call and opens an explaining dialog titled "授权提示".
        assertEquals("授权提示", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_title).text.toString())
        page.call("XSPermissionApi.getPermission", "{\"type\":\"Bluetooth\"}")
        val bluetooth = shadowOf(activity).nextStartedActivityForResult
        val scan = bluetooth.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        @Suppress("DEPRECATION")
        fragment.onRequestPermissionsResult(bluetooth.requestCode and 0xffff, scan, IntArray(scan.size) { -1 })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("获取蓝牙权限需要您的准许", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_content).text.toString())
        // An unknown permission type fails without starting any request.
        page.call("XSPermissionApi.getPermission", "{\"type\":\"Teleport\"}")
        assertEquals(fail("未知权限"), page.answer)
    }
}

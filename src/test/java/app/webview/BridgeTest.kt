package app.webview

import android.os.Looper
import app.core.DebugConfig
import app.host.Host
import app.host.Page
import app.mode.NetworkMode
import com.ixmeto.library.activity.MiniProgramActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    private lateinit var page: Page

    @Before
    fun openMiniProgram() {
        Host.installProviders()
        DebugConfig.debugEnabled = true
        val app = RuntimeEnvironment.getApplication()
        MiniProgramActivity.navigate(app, "https://app.example/index.html", offlineMode = NetworkMode.ONLINE)
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(MiniProgramActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        page = Page(activity.webViewContainer.xsWebView)
    }

    @Test
    fun pageCallReachesPluginAndItsAnswerComesBack() {
        val callback = page.call("XSBaseApi.getRuntime")
        assertEquals(
            "$callback({\"code\":0,\"data\":{\"data\":{\"isXs\":true},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}}.data);delete window.$callback",
            page.lastScript
        )
    }
}

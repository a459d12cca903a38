/*
 * Robolectric tests of the debug console on a mini-program page: its draggable entry button, whose
 * visibility follows the debug switch, and its bottom-sheet panel, whose items differ between
 * plain and developer mode. Each test writes the debug flags to preferences before opening the
 * page. The helpers open the panel and tap items by their shown name, idling the main looper after
 * each action so that dialogs and started activities are in place.
 */
package app.debug

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.core.DebugConfig
import app.host.Host
import app.logging.PrefsHolder
import app.logging.result.AvoidOnResultFragment
import app.ui.defaults.UnsetDefaults
import com.ixlelin.stock.android.R
import com.ixmeto.library.activity.LogActivity
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.activity.MiniProgramInfoActivity
import com.ixmeto.offlinemodule.ModuleInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DebugConsoleTest {

    private val looper = shadowOf(Looper.getMainLooper())

    private fun openInDebugMode(developer: Boolean): MiniProgramActivity {
        Host.installProviders()
        // The flags are committed before the page opens, so the console is built in debug mode;
        // developer selects the longer panel.
        PrefsHolder.editor.putBoolean("key_debug", true).putBoolean("key_debug_developer", developer).commit()
        return Host.openMiniProgram("https://app.example/index.html").get()
    }

    /** Opens the panel from the floating button and returns its item names. */
    private fun openPanel(console: DebugConsole): List<String> {
        console.entryButton!!.performClick()
        // Idling lets the bottom sheet show before its list is read.
        looper.idle()
        val list = console.bottomSheetDialog!!.findViewById<RecyclerView>(R.id.rv_panel_fun_list)!!
        // A RecyclerView binds no children until it is laid out. A 1000 by 5000 box is tall enough
        // for every item, so childCount covers the whole list.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_fun_item_name).text.toString() }
    }

    /**
     * first throws when no item has that name, which fails the test.
     */
    private fun tap(console: DebugConsole, name: String) {
        val list = console.bottomSheetDialog!!.findViewById<RecyclerView>(R.id.rv_panel_fun_list)!!
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_fun_item_name).text == name }.performClick()
        looper.idle()
    }

    @Test
    fun consoleFollowsTheDebugSwitchAndKeepsItsPlace() {
        val activity = openInDebugMode(developer = false)
        val console = activity.webViewContainer.xsWebView.console!!
        val button = console.entryButton!!
        assertEquals("https://app.example/index.html", console.moduleId)
        val time = SystemClock.uptimeMillis()
        // A press, a move of 55 by 75 and a release form a drag, which must move the button
        // without counting as a click.
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 60f, 80f, 0))
        // The button moved with the finger, so the release lands where the press did inside it.
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 60f, 80f, 0).apply { offsetLocation(-55f, -75f) })
        // The drag is expected to write a value other than -1 to UnsetDefaults.unsetIntFirst.
        assertTrue(UnsetDefaults.unsetIntFirst != -1)
        assertEquals(null, console.bottomSheetDialog)
        DebugConfig.saveDebugSettings(false, false)
        // Idling lets the switch broadcast reach the console before visibility is checked.
        looper.idle()
        assertEquals(View.GONE, button.visibility)
        DebugConfig.saveDebugSettings(true, false)
        looper.idle()
        assertEquals(View.VISIBLE, button.visibility)
    }

    @Test
    fun plainPanelInfoSwitchEnvAndCloseDebug() {
        val activity = openInDebugMode(developer = false)
        val console = activity.webViewContainer.xsWebView.console!!
        assertEquals(listOf("详情信息", "切换环境", "关闭调试"), openPanel(console))
        tap(console, "详情信息")
        // While moduleInfo is unset, the details item only shows a toast.
        assertEquals("当前模块信息为空", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        console.moduleInfo = ModuleInfo("main", "", "1", null, "/data")
        openPanel(console)
        tap(console, "详情信息")
        // Once moduleInfo is set, the details item starts MiniProgramInfoActivity with the info as
        // JSON.
        val info = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MiniProgramInfoActivity::class.java.name, info.intent.component!!.className)
        assertTrue(info.intent.getStringExtra("key_mini_app_module_info")!!.contains("\"moduleId\":\"main\""))
        PrefsHolder.editor.putString("grape_setting.qt_web_url", "https://env.example/#/").commit()
        openPanel(console)
        tap(console, "切换环境")
        val env = shadowOf(activity).nextStartedActivityForResult
        // The environment page is the stored grape_setting.qt_web_url with the globalEnv route and
        // the app id appended.
        assertTrue(env.intent.getStringExtra("key_mini_app_module_id")!!.startsWith("https://env.example/#/globalEnv?appId=com.ixlelin.stock.android"))
        // Results come back through the AvoidOnResults fragment, and delivering this one is
        // expected to finish the page.
        val fragment = activity.fragmentManager.findFragmentByTag("AvoidOnResults") as AvoidOnResultFragment
        @Suppress("DEPRECATION")
        fragment.onActivityResult(999, -999888, null)
        assertTrue(activity.isFinishing)
        openPanel(console)
        tap(console, "关闭调试")
        assertFalse(DebugConfig.isDebugEnabled())
    }

    @Test
    fun developerPanelListsEveryRegisteredItem() {
        val activity = openInDebugMode(developer = true)
        val console = activity.webViewContainer.xsWebView.console!!
        val names = openPanel(console)
        assertTrue(names.containsAll(listOf("详情信息", "切换环境", "关闭", "关闭调试")))
        // Developer mode adds five items to the four named ones, and one of the five opens
        // LogActivity.
        assertEquals(9, names.size)
        // The log item is matched by substring rather than by an exact label.
        tap(console, names.first { it.contains("LOG") || it.contains("日志") })
        assertEquals(LogActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
        openPanel(console)
        tap(console, "关闭")
        assertTrue(activity.isFinishing)
    }
}

/*
 * Launches the main screen from the launcher intent and follows the start-up paths. A stored deep
 * link becomes the mini program path and is cleared, and the agreement dialog gates the start.
 * Refusing the agreement, or entering the developer password, ends the process. An incoming link
 * is stored before a relaunch, and the older splash counts down into module main. State is seeded
 * through PrefsHolder before each launch.
 */
package com.ixlelin.template

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.agreement.SplashView
import app.core.DebugConfig
import app.host.Host
import app.logging.ActivityLifecycleTracker
import app.logging.GlogManager
import app.logging.PrefsHolder
import app.logging.XsLogger
import app.mode.NetworkMode
import app.ui.defaults.UnsetDefaults
import com.ixlelin.stock.android.R
import com.ixlelin.template.activity.BlankActivity
import com.ixlelin.template.activity.MainActivity
import com.ixlelin.template.activity.NativeWebActivity
import com.ixmeto.library.activity.LogActivity
import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.OfflineModuleApp
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Builds MainActivity from the package's own launch intent, as the launcher would, and idles
     * the looper so start-up work that was posted also runs.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get().also { looper.idle() }

    /**
     * The splash is looked for among the direct children of the content frame. Null means it has
     * been removed.
     */
    private fun splashOf(activity: MainActivity): SplashView? =
        (activity.findViewById<View>(android.R.id.content) as android.view.ViewGroup).let { content ->
            (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<SplashView>().firstOrNull()
        }

    @Test
    fun launcherOpensModuleMainWithTheStoredLinkThenChecksTheVersion() {
        // The release server answers 500, so the start-up version check ends in an error. Only the
        // path of its request is checked.
        val releases = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)); start() }
        Host.installProviders()
        PrefsHolder.editor.putBoolean("key_agreement", true).putString("key_uri", "xsapp://open?page=a")
            .putString("grape_setting.qt_server_url", releases.url("/").toString()).commit()
        val activity = launch()
        // Only the query part of the stored link, with its leading question mark, is handed on.
        // The stored link is then emptied, so it is used only once.
        assertEquals("?page=a", activity.intent.getStringExtra("key_mini_app_path"))
        assertEquals("", PrefsHolder.sharedPreferences.getString("key_uri", null))
        val config = activity.webViewContainer.offlineConfig
        assertEquals(NetworkMode.OFFLINE, config.mode)
        assertEquals(LoadMode.REMOTE_FIRST, config.loadMode)
        assertTrue(releases.takeRequest(5, TimeUnit.SECONDS)!!.path!!.startsWith("/application/app/getReleasesAppVersion?appId="))
        // Four seconds of looper time let the splash countdown finish and remove its view.
        looper.idleFor(4, TimeUnit.SECONDS)
        assertNull(splashOf(activity))
        releases.shutdown()
    }

    @Test
    fun agreementGatesTheStartAndOpensItsPages() {
        Host.installProviders()
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Without stored consent, the launch shows the dialog and the screen reports finished
        // until confirm is pressed.
        assertTrue(activity.finished)
        val detail = dialog.findViewById<TextView>(R.id.dialog_agreement_detail)
        val spans = (detail.text as android.text.Spanned).getSpans(0, detail.text.length, android.text.style.ClickableSpan::class.java)
        // The last clickable span in the detail text opens the privacy page in NativeWebActivity.
        spans.last().onClick(detail)
        val page = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(NativeWebActivity::class.java.name, page.component!!.className)
        assertEquals("https://agreement.example/privacy.html", page.getStringExtra("key_url"))
        dialog.findViewById<View>(R.id.dialog_agreement_confirm).performClick()
        assertTrue(PrefsHolder.sharedPreferences.getBoolean("key_agreement", false))
        assertFalse(activity.finished)
    }

    @Test
    fun refusingTheAgreementEndsTheApp() {
        Host.installProviders()
        launch()
        // endsProcess reports whether the action ends the process, so refusing the agreement can
        // be asserted without stopping the test run.
        assertTrue(Host.endsProcess {
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_agreement_cancel).performClick()
        })
    }

    @Test
    fun developerPasswordTurnsDebugOnAndRelaunches() {
        Host.installProviders()
        PrefsHolder.editor.putBoolean("key_agreement", true).commit()
        val activity = launch()
        val env = activity.findViewById<View>(R.id.rlEnv)
        // Three clicks on the environment area open the password dialog.
        repeat(3) { env.performClick() }
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog()
        val password = dialog.findViewById<EditText>(R.id.dialog_edit)
        assertEquals(View.VISIBLE, password.visibility)
        password.setText("wrong")
        dialog.findViewById<View>(R.id.dialog_confirm).performClick()
        // A wrong password leaves debug off, so a second dialog has to be opened for the next try.
        assertFalse(DebugConfig.isDebugEnabled())
        repeat(3) { env.performClick() }
        looper.idle()
        val second = ShadowDialog.getLatestDialog()
        second.findViewById<EditText>(R.id.dialog_edit).setText("DEBUG_PASSWORD_PLACEHOLDER_2")
        // The right password turns debug on, stores the developer flag, and starts MainActivity
        // again as the process ends.
        assertTrue(Host.endsProcess { second.findViewById<View>(R.id.dialog_confirm).performClick() })
        assertTrue(DebugConfig.isDebugEnabled())
        assertTrue(PrefsHolder.sharedPreferences.getBoolean("key_debug_developer", false))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun linkIsStoredAndTheAppRelaunches() {
        Host.installProviders()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("xsapp://open?page=b"))
        // BlankActivity, given a view link, stores it under key_uri and ends the process. The next
        // launch reads it back, as in the first test.
        assertTrue(Host.endsProcess { Robolectric.buildActivity(BlankActivity::class.java, link).setup() })
        assertEquals("xsapp://open?page=b", PrefsHolder.sharedPreferences.getString("key_uri", ""))
    }

    @Test
    fun olderSplashScreenCountsDownIntoModuleMain() {
        Host.installProviders()
        PrefsHolder.editor.putBoolean("key_agreement", true).commit()
        val splash = Robolectric.buildActivity(com.ixlelin.template.activity.SplashActivity::class.java).setup().get()
        // Creating and destroying a second splash must leave the listener count unchanged, so each
        // splash removes the lifecycle listener it adds.
        val observers = ActivityLifecycleTracker.InstanceHolder.instance.listeners.size
        Robolectric.buildActivity(com.ixlelin.template.activity.SplashActivity::class.java).setup().destroy()
        assertEquals(observers, ActivityLifecycleTracker.InstanceHolder.instance.listeners.size)
        repeat(3) { splash.findViewById<View>(R.id.rlEnv).performClick() }
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialog_edit).visibility)
        dialog.findViewById<View>(R.id.dialog_cancel).performClick()
        // Cancelling the password dialog lets the countdown go on. After two seconds the splash
        // starts module main for a result and finishes.
        looper.idleFor(2, TimeUnit.SECONDS)
        val main = shadowOf(splash).nextStartedActivityForResult.intent
        assertEquals(com.ixmeto.webview.activity.MiniProgramActivity::class.java.name, main.component!!.className)
        assertEquals("main", main.getStringExtra("key_mini_app_module_id"))
        assertTrue(splash.isFinishing)
    }
}

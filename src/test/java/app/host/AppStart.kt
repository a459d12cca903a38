/*
 * Starts a module server on port 18089 that serves stubs/modules. It installs the manifest's
 * providers and builds the launcher activity from the package's launch intent. It then alternates
 * real sleeps with main-looper time, so that both background threads and posted tasks advance. At
 * three points it renders the activity window, with any showing dialog centred over it, into a
 * numbered PNG. It also prints which activity, dialog and loaded page that screen holds.
 */
package app.host

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.ixlelin.stock.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import server.ModuleServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The README's start command: runs the app as a device does, from its manifest's providers and
 * launcher activity, drives the main looper and saves each screen it reaches in target/screens.
 * Where the privacy agreement is asked, it taps 同意 as a person would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    /**
     * Shared by start and show; each idle or idleFor call runs the main-looper tasks that are due
     * by then.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Pre-incremented in show, so the first file is 1-agreement.png, or 1-splash.png when no
     * agreement dialog appeared.
     */
    private var screens = 0

    @Test
    fun start() {
        val server = ModuleServer(File("stubs/modules"), 18089).apply { start() }
        try {
            Host.installProviders()
            val app = RuntimeEnvironment.getApplication()
            // The !! fails the run at once if the manifest declares no launcher activity.
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activityClass = Class.forName(launcher.component!!.className) as Class<Activity>
            // setup runs the activity through create, start, resume and visible, so its window
            // exists before the first capture.
            val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()
            looper.idle()
            // This may be null or a dialog that has already been dismissed, hence the isShowing
            // check.
            val agreement = ShadowDialog.getLatestDialog()
            if (agreement?.isShowing == true) {
                show(activity, agreement, "agreement")
                agreement.findViewById<View>(R.id.dialog_agreement_confirm).performClick()
                println("tapped 同意")
            }
            show(activity, null, "splash")
            // Runs 100 rounds of 50 ms each, about 5 s in all. Sleeping gives background threads
            // real time, and idleFor advances the looper clock by the same amount.
            repeat(100) {
                Thread.sleep(50)
                looper.idleFor(50, TimeUnit.MILLISECONDS)
            }
            // A further 4 s of looper time with no real sleep, so tasks posted with longer delays
            // come due before the last capture.
            looper.idleFor(4, TimeUnit.SECONDS)
            show(activity, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }, "started")
        } finally {
            server.stop()
        }
    }

    private fun show(activity: Activity, dialog: Dialog?, name: String) {
        looper.idle()
        val root = activity.window.decorView
        // Before layout a view can be 0 wide, and createBitmap rejects a zero size;
        // coerceAtLeast(1) keeps the capture from throwing.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let {
            // The dialog draws from its own window, so it is offset to the centre. For example, a
            // 1080×1920 root and a 900×600 dialog shift by (90, 660).
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File("target/screens/${++screens}-$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Only a MiniProgramActivity that has not finished adds the URL its web view last loaded.
        val page = (activity as? com.ixmeto.library.activity.MiniProgramActivity)
            ?.takeIf { !it.finished }?.webViewContainer?.xsWebView?.view as? android.webkit.WebView
        println("screen: ${activity.javaClass.simpleName}" + (dialog?.let { " + ${it.javaClass.simpleName}" } ?: "") +
                (page?.let { " page: ${shadowOf(it).lastLoadedUrl}" } ?: "") + " -> $file")
    }
}

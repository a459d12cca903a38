package app.host

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.FileProvider
import app.core.DebugConfig
import app.logging.WebViewPool
import app.mode.NetworkMode
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.OfflineModuleApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.util.ReflectionHelpers

/** The device's part at process start that Robolectric leaves out, and the ways in that tests share. */
object Host {

    /**
     * Creates each content provider the manifest declares, attached to the Application as the
     * process start does, and registers it under its authority.
     */
    fun installProviders() {
        // A new process has no FileProvider roots cached yet; Robolectric keeps those of the last test.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val app = RuntimeEnvironment.getApplication()
        // Nor web views pooled in the last test's process.
        WebViewPool.pool.removeAll { it.webView.context.applicationContext !== app }
        WebViewPool.prePool.removeAll { it.webView.context.applicationContext !== app }
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach {
            val provider = Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider
            provider.attachInfo(app, it)
            ShadowContentResolver.registerProviderInternal(it.authority, provider)
        }
    }

    /** Starts the SDK as the splash does, then opens the mini-program screen as `navigate` asks. */
    fun openMiniProgram(
        moduleId: String,
        mode: NetworkMode = NetworkMode.ONLINE,
        loadMode: LoadMode = LoadMode.REMOTE_FIRST,
        moduleServer: String = "",
        showLoading: Boolean = false
    ): ActivityController<MiniProgramActivity> {
        installProviders()
        OfflineModuleApp.serverUrl = moduleServer
        DebugConfig.debugEnabled = true
        val app = RuntimeEnvironment.getApplication()
        MiniProgramActivity.navigate(app, moduleId, offlineMode = mode, offlineLoadType = loadMode, showLoading = showLoading)
        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(MiniProgramActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    fun page(activity: MiniProgramActivity) = Page(activity.webViewContainer.xsWebView)

    /**
     * Runs [block] where the app may end its own process (exit, relaunch), as the device would let
     * it; returns whether it did.
     */
    @Suppress("DEPRECATION", "removal")
    fun endsProcess(block: () -> Unit): Boolean {
        var exited = false
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) {
                exited = true
                throw SecurityException("process ended")
            }
        })
        try {
            block()
        } catch (e: SecurityException) {
            if (!exited) throw e
        } finally {
            System.setSecurityManager(previous)
        }
        return exited
    }

    /** Lets background work and the main looper run until [done] holds, for at most 10 s. */
    fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }
}

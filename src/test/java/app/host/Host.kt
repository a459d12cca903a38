package app.host

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import app.core.DebugConfig
import app.mode.NetworkMode
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.OfflineModuleApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The device's part at process start that Robolectric leaves out, and the ways in that tests share. */
object Host {

    /** Creates each content provider the manifest declares, as the process start does. */
    fun installProviders() {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    }

    /** Starts the SDK as the splash does, then opens the mini-program screen as `navigate` asks. */
    fun openMiniProgram(
        moduleId: String,
        mode: NetworkMode = NetworkMode.ONLINE,
        loadMode: LoadMode = LoadMode.REMOTE_FIRST,
        moduleServer: String = ""
    ): ActivityController<MiniProgramActivity> {
        installProviders()
        OfflineModuleApp.serverUrl = moduleServer
        DebugConfig.debugEnabled = true
        val app = RuntimeEnvironment.getApplication()
        MiniProgramActivity.navigate(app, moduleId, offlineMode = mode, offlineLoadType = loadMode)
        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(MiniProgramActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    fun page(activity: MiniProgramActivity) = Page(activity.webViewContainer.xsWebView)

    /** Lets background work and the main looper run until [done] holds, for at most 10 s. */
    fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }
}

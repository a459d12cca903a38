/*
 * A web view that sends addresses either straight to the base loader or through an offline-package
 * module. loadUrl and postUrl pass javascript addresses through directly, and in ONLINE mode http
 * addresses as well; other addresses go to initOfflineModule. Outside ONLINE mode,
 * initOfflineModule builds a ModuleContext on the activity's coroutine scope, collects its load
 * state and candidate module, then starts the load. State updates drive the inherited loading
 * overlay, and on success the package's entry URL plus the configured path is loaded. resetOffline
 * returns the config and module fields to their defaults.
 */
package app.webview

import android.content.Context
import android.content.MutableContextWrapper
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.coroutineScope
import app.logging.XsLogger
import app.mode.NetworkMode
import com.ixmeto.offlinemodule.LoadMode
import com.ixmeto.offlinemodule.ModuleContext
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.loader.FailedReason
import com.ixmeto.offlinemodule.internal.data.loader.LoadState
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.of
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * 支持在线地址与离线包加载的 WebView
 */
open class OfflineWebView(context: Context, attrs: AttributeSet?) : LoadingWebView(context, attrs) {

    /**
     * Defaults to ONLINE, so until a caller sets another mode every address that is neither http
     * nor javascript ends on the error page.
     */
    var offlineConfig = OfflineConfig(NetworkMode.ONLINE, "", "", "", LoadMode.REMOTE_FIRST)
    var moduleInfo: MppManifest? = null
        private set
    /** Replacing or forgetting the context ends the collectors launched for the old one. */
    var moduleContext: ModuleContext? = null
        set(value) {
            moduleJobs.forEach { it.cancel() }
            moduleJobs.clear()
            field = value
        }
    /**
     * Becomes true on Succeed; only resetOffline clears it.
     */
    var offlineLoaded = false
    /** The collectors of the current moduleContext. */
    private val moduleJobs = mutableListOf<Job>()


    /** 离线包引擎初始化配置 */
    data class OfflineConfig(
        val mode: NetworkMode,
        val env: String,
        val version: String,
        val path: String,
        val loadMode: LoadMode
    )

    /** Forgets the last page's package and mode, so that a view the pool hands out starts clean. */
    fun resetOffline() {
        offlineConfig = OfflineConfig(NetworkMode.ONLINE, "", "", "", LoadMode.REMOTE_FIRST)
        moduleContext = null
        moduleInfo = null
        offlineLoaded = false
    }

    /**
     * In ONLINE mode no module is built here; only the address check below acts.
     */
    fun initOfflineModule(url: String) {
        if (offlineConfig.mode == NetworkMode.ONLINE) {
            XsLogger.logError("强制在线模式，不初始化离线包")
        } else {
            // Only an AppCompatActivity, either the context itself or one level inside a
            // MutableContextWrapper, supplies the lifecycle scope the collectors run on.
            val activity = when (val ctx = context) {
                is MutableContextWrapper -> ctx.baseContext as? AppCompatActivity
                else -> ctx as? AppCompatActivity
            }
            if (activity == null) {
                XsLogger.logError("离线包初始化失败，activity is null")
            } else {
                XsLogger.logDebug(
                    "${XsLogger.simpleNameOf(this)} moduleContext init: " +
                            "url=$url,loadMode=${offlineConfig.loadMode}"
                )
                val module = OfflineModule(url, offlineConfig.env, offlineConfig.version)
                // Each call replaces moduleContext, and the collectors of the earlier one end.
                moduleContext = of(module, activity.lifecycle.coroutineScope)
                // Both collectors run on the activity's lifecycle scope and are kept in
                // moduleJobs, so a later replacement of moduleContext cancels them.
                moduleJobs += moduleContext!!.state().onEach { state ->
                    when (state) {
                        // In AUTO mode an unknown module id that is an http address loads as a page.
                        is LoadState.Failed ->
                            if (state.failedReason is FailedReason.NotRegistered &&
                                offlineConfig.mode == NetworkMode.AUTO && url.startsWith("http")
                            ) super@OfflineWebView.loadUrl(url) else showError(state.message)

                        // Module loading fills 0–70 of the overlay; the page fills the rest.
                        is LoadState.LOADING -> {
                            // E.g. module progress 50 becomes overlay progress 35, and 100 becomes
                            // 70, which stays below the finish threshold of 99, so module progress
                            // alone never closes the overlay.
                            showLoading((state.progress * 0.7).toInt(), state.message)
                            XsLogger.logDebug("${XsLogger.simpleNameOf(this@OfflineWebView)} moduleContext start:${state.message} - $url ")
                        }

                        LoadState.Succeed -> {
                            XsLogger.logDebug(
                                "${XsLogger.simpleNameOf(this@OfflineWebView)} load finish: $url," +
                                        "${state.message},moduleInfo = $moduleInfo"
                            )
                            // Files under the entry are served from the package from now on, and the
                            // entry page opens with the configured path.
                            offlineLoaded = true
                            // The manifest comes from currentModule, not from the moduleInfo field
                            // that the candidate collector fills.
                            val current = moduleContext?.currentModule()
                            console?.moduleInfo = current
                            // The base loadUrl is used so the entry address is not routed back
                            // through this class's override into initOfflineModule.
                            super@OfflineWebView.loadUrl(current?.mppManifest?.entryUrl + offlineConfig.path)
                            XsLogger.logDebug(
                                "${XsLogger.simpleNameOf(this@OfflineWebView)} init finish:${state.message}, $moduleInfo "
                            )
                        }

                        else -> {
                            // States other than Failed, LOADING and Succeed also show the error
                            // page with their message.
                            showError(state.message)
                        }
                    }
                }.launchIn(activity.lifecycle.coroutineScope)

                // moduleInfo follows the latest candidate module; only this collector and
                // resetOffline write it.
                moduleJobs += moduleContext!!.candidateModule().onEach { info ->
                    moduleInfo = info
                }.launchIn(activity.lifecycle.coroutineScope)
                XsLogger.logDebug("${XsLogger.simpleNameOf(this)} initOffline End")
            }
        }
        // This check runs after the mode branch; in ONLINE mode an empty or non-http address shows
        // the error page and load is skipped.
        if (offlineConfig.mode == NetworkMode.ONLINE && (TextUtils.isEmpty(url) || !url.startsWith("http"))) {
            showError("跳转地址非法")
            return
        }

        // Starts loading with the configured mode; does nothing while moduleContext is null.
        moduleContext?.load(offlineConfig.loadMode)

    }

    /**
     * Empty gives false, and any address starting with javascript gives true. http addresses are
     * direct only in ONLINE mode; in other modes they go through the module.
     */
    fun isDirectUrl(url: String?): Boolean {
        if (TextUtils.isEmpty(url)) {
            return false
        } else if (url!!.startsWith("javascript")) {
            return true
        } else {
            return offlineConfig.mode == NetworkMode.ONLINE && url.startsWith("http")
        }
    }

    /**
     * 调用 JS 方法
     *
     * @param methodName 方法名
     * @param params 方法参数
     */
    private fun callJavascript(methodName: String, params: Array<Any?>) {
        callHandler(methodName, params)
    }

    /**
     * Empty addresses go straight to the base loader, and others are split by isDirectUrl.
     * extraHeaders reach the base loader only on these direct paths.
     */
    override fun loadUrl(url: String?, extraHeaders: Map<String, String>?) {
        if (TextUtils.isEmpty(url)) {
            super.loadUrl(url, extraHeaders)
        } else if (isDirectUrl(url)) {
            super.loadUrl(url, extraHeaders)
        } else {
            initOfflineModule(url!!)
        }
    }

    /**
     * postUrl has no empty check: an empty address is not direct, so it goes to initOfflineModule
     * and the body is not sent.
     */
    override fun postUrl(url: String, bytes: ByteArray) {
        if (isDirectUrl(url)) {
            super.postUrl(url, bytes)
        } else {
            initOfflineModule(url)
        }
    }

    /**
     * Same routing as the header variant, without headers.
     */
    override fun loadUrl(url: String?) {
        if (TextUtils.isEmpty(url)) {
            super.loadUrl(url)
        } else if (isDirectUrl(url)) {
            super.loadUrl(url)
        } else {
            initOfflineModule(url!!)
        }
    }
}

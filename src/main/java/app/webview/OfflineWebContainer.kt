/*
 * Lays out the mini-program screen around a web view borrowed from WebViewPool, and returns that
 * view to the pool on release. initViews must run before anything reads webView, because webView
 * is lateinit and offlineConfig, pageController and xsWebView all go through it. loadUrl keeps the
 * URL so that reloadWithDelay can rebuild the page on a fresh view with the same module and
 * config.
 */
package app.webview

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import app.activity.ActivityDelegate
import app.activity.DefaultActivityDelegate
import app.core.DebugConfig
import app.debug.DebugConsole
import app.jsbridge.OfflineWebViewClient
import app.jsbridge.XsChromeClient
import app.logging.DpUtils
import app.logging.WebViewPool
import app.web.PluginHost
import app.web.PluginLifecycle
import com.gyf.immersionbar.ImmersionBar
import java.util.ServiceLoader

/**
 * The mini-program screen's web container: a pooled XsWebView with its title bar, progress bar
 * and loading layer, the page controller, the debug console in debug mode, and the plugins.
 */
class OfflineWebContainer(
    context: Context,
    attrs: AttributeSet?,
    private val showToolBar: Boolean,
    private val showLoading: Boolean,
    private val showProgress: Boolean,
    private val needFakeStatusBar: Boolean
) : FrameLayout(context, attrs), PluginHost {

    /**
     * The container must be built with an AppCompatActivity as its context; any other context
     * throws a ClassCastException at construction.
     */
    override val activity = context as AppCompatActivity
    override lateinit var webView: XsWebView
    val xsWebView get() = webView
    val pageController: ActivityDelegate? get() = webView.pageController
    private var moduleUrl = ""

    var offlineConfig: OfflineWebView.OfflineConfig
        get() = webView.offlineConfig
        set(value) {
            webView.offlineConfig = value
        }

    fun initViews() {
        webView = WebViewPool.obtainWebView(activity, "")
        // The clients and display flags are assigned on each init, so a view taken from the pool
        // again gets this container's settings.
        webView.webViewClient = OfflineWebViewClient()
        webView.webChromeClient = XsChromeClient()
        webView.showToolbar = showToolBar
        webView.showFullLoading = showLoading
        webView.showProgress = showProgress
        webView.initLoading = true
        // The 2 dp progress bar and the loading layer sit over the web view in one FrameLayout.
        // That FrameLayout sits under the toolbar in a vertical LinearLayout.
        val page = FrameLayout(context).apply {
            addView(webView, MATCH_PARENT, MATCH_PARENT)
            addView(webView.webProgress, MATCH_PARENT, DpUtils.dpToPx(context, 2))
            addView(webView.loadLayout, MATCH_PARENT, MATCH_PARENT)
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(webView.xsToolbar)
            addView(page, MATCH_PARENT, MATCH_PARENT)
        }, MATCH_PARENT, MATCH_PARENT)
        if (needFakeStatusBar) setPadding(0, ImmersionBar.getStatusBarHeight(activity), 0, 0)
        webView.pageController = DefaultActivityDelegate(activity).also { it.webHelper = this }
        if (DebugConfig.isDebugEnabled()) webView.console = DebugConsole(activity, webView)
        ServiceLoader.load(PluginLifecycle::class.java).forEach { it.attach(this) }
    }

    fun loadUrl(url: String) {
        moduleUrl = url
        webView.loadUrl(url)
        // The console is labelled with the module's id when the view has a module context, and
        // otherwise with the URL.
        webView.console?.moduleId = webView.moduleContext?.moduleId() ?: url
    }

    fun callJavascript(method: String) = webView.callH5(method)

    fun release() {
        webView.serviceLoader.forEach { it.onResume() }
        webView.pluginMap.clear()
        webView.console?.removeEntry()
        // The pooled view's bars and loading layer leave this page's layout with it.
        listOf(webView.webProgress, webView.loadLayout, webView.xsToolbar).forEach { (it.parent as? ViewGroup)?.removeView(it) }
        WebViewPool.recycleWebView(webView)
    }

    /** Rebuilds the page on a new web view with the same config and module, after a short delay. */
    fun reloadWithDelay() {
        // The config is read now, before release returns the old view to the pool, and is set on
        // the new view once initViews has made it.
        val config = offlineConfig
        postDelayed({
            release()
            removeAllViews()
            initViews()
            offlineConfig = config
            loadUrl(moduleUrl)
        }, 300)
    }
}

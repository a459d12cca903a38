/*
 * Tracks the current URL and the first URL loaded into a WebView. It adds the view to a shared
 * activity lifecycle tracker on creation and removes it on destroy. The tracker's callbacks are
 * registered with the Application once, and unregistered when the last listening view is
 * destroyed. In the two-argument load, URLs that are not direct go to the offline module loader.
 * release() blanks and detaches the view, and destroy() runs it first.
 */
package app.webview

import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.ViewGroup
import app.core.DebugConfig
import app.logging.ActivityLifecycleTracker
import app.logging.JsonUtils
import app.logging.XsLogger
import com.ixmeto.library.entity.BaseResult

class XsWebView(context: Context, attrs: AttributeSet? = null) : OfflineWebView(context, attrs) {
    /** 当前加载的url */
    var curUrl: String = ""
        private set

    /** 初始加载的url */
    private var initUrlValue: String = ""

    val initUrl: String
        get() {
            XsLogger.logInfo(XsLogger.simpleNameOf(this) + " getInitUrl:" + initUrlValue)
            return initUrlValue
        }

    val lifecycleCallback = AppLifecycleListener(this)

    init {
        // Construction throws unless DebugConfig.debugEnabled is true, so that flag must be set
        // before any view is created.
        if (!DebugConfig.debugEnabled) {
            throw Exception("XSWebSDK isn`t init, please invoke XSWebSDK.init() to init XSWebSDK")
        }
        val tracker = ActivityLifecycleTracker.InstanceHolder.instance
        val application = context.applicationContext as Application
        tracker.listeners.add(lifecycleCallback)
        // The registered flag keeps the tracker's callbacks from being registered with the
        // Application twice when several views exist.
        if (!tracker.registered) {
            application.registerActivityLifecycleCallbacks(tracker.lifecycleCallbacks)
            tracker.registered = true
        }
    }

    override fun loadUrl(url: String?, additionalHttpHeaders: Map<String, String>?) {
        XsLogger.logInfo(XsLogger.simpleNameOf(this) + " loadUrl:" + url)
        serviceLoader.forEach { it.onPageLoad(url.orEmpty()) }
        curUrl = url ?: ""
        // initUrlValue records only the first URL after creation or release(); later loads change
        // only curUrl.
        if (initUrlValue.isBlank()) {
            initUrlValue = url ?: ""
        }
        // Null or empty URLs skip the direct/offline decision and go straight to the base loader.
        if (TextUtils.isEmpty(url)) {
            super.loadUrl(url, additionalHttpHeaders)
            return
        }
        // Direct URLs load normally; all others are handed to initOfflineModule instead of the
        // base loader.
        if (isDirectUrl(url)) {
            super.loadUrl(url, additionalHttpHeaders)
        } else {
            initOfflineModule(url!!)
        }
    }

    override fun loadUrl(url: String?) {
        XsLogger.logInfo(XsLogger.simpleNameOf(this) + " loadUrl:" + url)
        serviceLoader.forEach { it.onPageLoad(url.orEmpty()) }
        curUrl = url ?: ""
        if (initUrlValue.isBlank()) {
            initUrlValue = url ?: ""
        }
        // This overload passes the URL straight to the superclass, without the direct/offline
        // check made in the two-argument overload.
        super.loadUrl(url)
    }

    override fun destroy() {
        XsLogger.logWarn(XsLogger.simpleNameOf(this) + " destroy " + this)
        // release() runs before the listener is removed and before super.destroy(), so the view is
        // blanked and detached first.
        release()
        val tracker = ActivityLifecycleTracker.InstanceHolder.instance
        val application = context.applicationContext as Application
        tracker.listeners.remove(lifecycleCallback)
        // The shared callbacks are unregistered only when no view is left listening, and
        // registered is cleared so the next view registers them again.
        if (tracker.listeners.isEmpty()) {
            application.unregisterActivityLifecycleCallbacks(tracker.lifecycleCallbacks)
            tracker.registered = false
        }
        super.destroy()
    }

    //传送给h5端一个消息
    fun callH5(
        method: String,
        result: Array<Any> = arrayOf(JsonUtils.toJson(BaseResult(Unit, "success", 0, "成功")))
    ) {
        // By default, the call sends one JSON-serialized success result.
        callHandler(method, result)
    }

    fun doInit() {
        val start = System.currentTimeMillis()
        // 清空历史
        clearHistory()
        XsLogger.logInfo(
            XsLogger.simpleNameOf(this)
                    + " doInit cast:" + (System.currentTimeMillis() - start)
        )
    }

    /**
     * 将该WebView复位
     * 1. 清空url
     * 2. 将WebChromeClient,WebViewClient置空
     */
    fun release() {
        initUrlValue = ""
        resetOffline()
        // Loading an empty HTML page clears the content that is currently shown.
        loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
        // After release the view has neither a chrome client nor a page client, so a reused view
        // needs both set again.
        webChromeClient = null
        webViewClient = null
        clearHistory()
        // Detaches the view from its parent, but only when that parent is a ViewGroup.
        if (parent != null) {
            if (parent is ViewGroup) {
                (parent as ViewGroup).removeView(this)
            }
        }
    }
}

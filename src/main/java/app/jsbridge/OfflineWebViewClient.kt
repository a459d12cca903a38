/*
 * Answers WebView resource requests from offline package files when the view has a loaded package,
 * and otherwise loads them online. handleUrl, onPageStarted and onPageFinished share the
 * pageLoaded and redirecting flags. A load allowed before the previous page finished is therefore
 * treated as a redirect, and finishLoading waits for the final page. Device info is injected on
 * every page start and history update. Main-frame errors and non-crash renderer loss are shown
 * through XsWebView.showError.
 */
package app.jsbridge

import android.app.Activity
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import app.logging.DisplayUtils
import com.gyf.immersionbar.ImmersionBar
import app.logging.JsonUtils
import app.logging.WebViewPool
import app.logging.XsLogger.logDebug
import app.logging.XsLogger.logError
import app.logging.XsLogger.logInfo
import app.logging.XsLogger.simpleName
import app.webview.OfflineWebView
import app.webview.XsWebView
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.ixmeto.library.container.DSWebView
import java.io.FileInputStream

/**
 * 离线包拦截处理
 */
open class OfflineWebViewClient : WebViewClient() {

    /**
     * Set when a new load is allowed before the current page finished, and cleared by the next
     * onPageFinished.
     */
    var redirecting: Boolean = false

    /**
     * Starts true, so the first handleUrl call does not count as a redirect.
     */
    var pageLoaded: Boolean = true

    fun injectDeviceInfo(view: WebView) {
        val deviceInfo = HashMap<String, Any>()
        // Converts pixels to density units, rounded by adding 0.5 before truncating: for example,
        // 63 px at density 2.75 gives 22.9 + 0.5 = 23.4, which is stored as 23.
        deviceInfo["statusBarHeight"] =
            (ImmersionBar.getStatusBarHeight(view.context) / DisplayUtils.getDensity(view.context) + 0.5f).toInt()
        view.evaluateJavascript("window.deviceInfo = ${JsonUtils.toJson(deviceInfo)}", null)
    }

    override fun doUpdateVisitedHistory(
        view: WebView?,
        url: String?,
        isReload: Boolean
    ) {
        super.doUpdateVisitedHistory(view, url, isReload)
        if (view == null) {
            return
        }

        injectDeviceInfo(view)

        val history = view.copyBackForwardList()
        for (i in 0 until history.size) {
            val historyUrl = history.getItemAtIndex(i).url
            logInfo("$simpleName history index:$i url:$historyUrl", trackAble = false)
        }

        if (history.size > 0) {
            // If the oldest entry is a data:text/html or about:blank placeholder, the whole list
            // is cleared so back navigation cannot return to it.
            if (history.getItemAtIndex(0).url.contains("data:text/html") || history.getItemAtIndex(0).url.contains("about:blank")) {
                view.clearHistory()
            }
        }
    }

    override fun onPageFinished(webView: WebView, url: String) {
        super.onPageFinished(webView, url)
        logDebug("$simpleName onPageFinished url:$url")

        // A finish seen while redirecting belongs to the abandoned page, so pageLoaded stays
        // false.
        if (!redirecting) {
            pageLoaded = true
        }

        // For example, page A starts and a link to B is allowed before A finishes, which sets
        // redirecting. A's finish only clears redirecting. B's finish then sets pageLoaded and
        // calls finishLoading, provided progress is 100.
        if (pageLoaded && !redirecting) {
            if (webView.progress > 99) {
                (webView as? XsWebView)?.finishLoading()
            }
        } else {
            redirecting = false
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        logDebug("$simpleName onPageStarted url:$url")

        // Cleared at every start, so handleUrl can tell when a new navigation begins before this
        // page is done.
        pageLoaded = false

        if (view != null) {
            injectDeviceInfo(view)

            // 在视图中心派发一次按下和抬起事件
            val downTime = SystemClock.uptimeMillis()
            // Down and up events share one timestamp and are placed at half the view's right and
            // bottom coordinates.
            val eventDown =
                MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, view.right / 2f, view.bottom / 2f, 0)
            val eventUp =
                MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_UP, view.right / 2f, view.bottom / 2f, 0)
            view.dispatchTouchEvent(eventDown)
            view.dispatchTouchEvent(eventUp)

            // Every plugin of a DSWebView is paused whenever a new page starts.
            if (view is DSWebView) {
                view.serviceLoader.forEach { plugin ->
                    plugin.onPause()
                }
            }
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures show the error view; failed subresources are ignored.
        if (request.isForMainFrame) {
            (view as? XsWebView)?.showError(error.description.toString())
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Every certificate error cancels the load.
        handler.cancel()
    }

    override fun onRenderProcessGone(view: WebView?, detail: WebViewClient.RenderProcessGoneDetail): Boolean {
        logError("$simpleName onRenderProcessGone start")
        // Before Android O it returns false without reading the detail.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false
        }
        // When the renderer stopped without crashing, the view shows an error and is destroyed. It
        // is then removed from both pool lists, and returning true reports the loss as handled.
        if (!detail.didCrash()) {
            logError("$simpleName onRenderProcessGone did no crash")
            if (view is XsWebView) {
                view.showError("页面渲染异常~\n请退出后重试")
                view.destroy()
                if (WebViewPool.enabled) {
                    WebViewPool.pool.removeAll { it.webView == view }
                    WebViewPool.prePool.removeAll { it.webView == view }
                    logDebug("${WebViewPool.simpleName} removeWebView $view")
                    Runtime.getRuntime().gc()
                }
            }
            return true
        }
        logError("$simpleName onRenderProcessGone did crash")
        return super.onRenderProcessGone(view, detail)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        var stream: WebResourceResponse? = null
        val offlineView = view as? OfflineWebView
        // moduleContext is asserted non-null whenever offlineLoaded is true.
        if (offlineView?.offlineLoaded == true) {
            val moduleContext = offlineView.moduleContext!!
            val offline = moduleContext.getModuleRes(request.url.toString())

            // An empty resource path means the package has no file for this URL, so the request
            // falls back to the default handling.
            if (TextUtils.isEmpty(offline.resource)) {
                logInfo("$simpleName interceptReq findOffline fail ${request.url}", trackAble = false)
                val superResp = super.shouldInterceptRequest(view, request)
                if (superResp != null) {
                    stream = superResp
                }
            } else {
                logInfo("$simpleName interceptReq findOffline success ${request.url}", trackAble = false)

                val mimeType = offline.mimeType
                val encoding = offline.encoding
                val resHeader = HashMap<String, String>()
                // Wildcard CORS headers are attached to every offline response so that page
                // scripts can read the local files.
                resHeader["Access-Control-Allow-Origin"] = "*"
                resHeader["Access-Control-Allow-Headers"] = "*"
                resHeader["Access-Control-Allow-Credentials"] = "true"

                // FileInputStream throws here if the resource path does not exist.
                val stringBuffer =
                    FileInputStream(offline.resource)
                stream = WebResourceResponse(mimeType, encoding, 200, "ok", resHeader, stringBuffer)
            }
        } else {
            logInfo("$simpleName interceptReq online ${request.url}", trackAble = false)
            stream = super.shouldInterceptRequest(view, request)
        }
        return stream
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleUrl(url, view)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request becomes an empty URL, which is then treated like any ordinary link.
        val url = request?.url?.toString() ?: ""
        return handleUrl(url, view)
    }

    /**
     * Returns true only for the close command; any other URL is left to the WebView after the
     * flags are updated.
     */
    fun handleUrl(url: String?, view: WebView?): Boolean {
        if (view == null) {
            return false
        }
        logDebug("$simpleName overrideUrl:$url")

        val context = view.context
        // Goes back on the hosting Activity, unwrapping a MutableContextWrapper when the view's
        // context is one.
        if (url == "app://closeWebView") {
            if (context is Activity) {
                context.onBackPressed()
            } else if (context is MutableContextWrapper) {
                if (context.baseContext is Activity) {
                    (context.baseContext as Activity).onBackPressed()
                }
            }
            return true
        }
        if (!pageLoaded) {
            redirecting = true
        }
        pageLoaded = false
        return false
    }
}

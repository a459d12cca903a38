/*
 * Drives a toolbar web view's loading overlay and thin progress bar. Construction hands runOnUi
 * the job of adding the close/refresh bar to the overlay and showing a first loading state. Later,
 * showLoading sends progress to the overlay or the bar, finishLoading hides both and reveals the
 * toolbar, and showError covers the page with a message. After the first finish, initLoading is
 * false, and only requests with fullLoading set show progress again.
 */
package app.webview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.dialog.LoadingView
import app.dialog.TopActionLayout
import app.logging.XsLogger
import app.util.runOnMainThread as runOnUi
import com.ixmeto.library.view.WebProgress

/**
 * WebView 加载状态（加载中 / 加载失败 / 加载完成）的 UI 管理
 */
open class LoadingWebView(context: Context, attrs: AttributeSet?) : ToolbarWebView(context, attrs) {

    var showFullLoading: Boolean = false
    var showProgress: Boolean = false
    /**
     * Set once destroy runs; showError then shows its message without a refresh action.
     */
    var destroy = false
    var initLoading: Boolean = true

    val webProgress: WebProgress by lazy { WebProgress(context) }

    val loadLayout: LoadingView by lazy { LoadingView(context) }

    // 加载层上的关闭 / 刷新操作栏
    private val actionLayout: TopActionLayout by lazy { TopActionLayout(context) }

    init {
        runOnUi {
            loadLayout.addView(actionLayout)

            // Close finishes the controller's activity; refresh calls the controller's release.
            actionLayout.setOnCloseClickListener { pageController?.activity?.finish() }

            actionLayout.setOnRefreshClickListener {
                pageController?.release()
            }

            showLoading()
        }
    }


    /**
     * 显示加载指示器（覆盖层进度或横条进度）
     */
    internal fun showLoading(progress: Int = 0, msg: String = "加载中", fullLoading: Boolean = false) {
        runOnUi {
            // With neither display flag set and no full-loading request there is nothing to draw,
            // so loading finishes at once.
            if (!showFullLoading && !showProgress && !fullLoading) {
                finishLoading()
            } else if (!initLoading && !fullLoading) {
                finishLoading()
            } else {
                when {
                    // Any value above 99 finishes; e.g. showLoading(100) with showProgress set
                    // hides the bar instead of drawing it full.
                    progress > 99 -> {
                        finishLoading()
                    }

                    showFullLoading -> {
                        loadLayout.showProgress(progress, msg)
                    }

                    showProgress -> {
                        webProgress.setWebProgress(progress)
                    }

                    else -> {
                        // Reached only when fullLoading forced this branch and neither display
                        // flag is set.
                        loadLayout.showProgress(progress, msg)
                    }
                }
            }
        }
    }

    /**
     * 显示错误页
     */
    internal fun showError(errMsg: String) {
        runOnUi {
            XsLogger.logDebug("${XsLogger.simpleNameOf(this@LoadingWebView)} errorLoading")
            // 错误页用 loadLayout 覆盖，隐藏工具栏
            xsToolbar.visibility = View.GONE
            if (!destroy) {
                val refresh = View.OnClickListener {
                    pageController?.release()
                }
                loadLayout.post {
                    loadLayout.showMessage(errMsg, refresh)
                }
            } else {
                loadLayout.showMessage(errMsg)
            }
        }
    }

    /**
     * 隐藏加载指示器、显示工具栏
     */
    internal fun finishLoading() {
        runOnUi {
            revealToolbar()
            loadLayout.showProgress(100, "加载完成")
            // The hide is posted once, after the 100% state and before any later progress.
            loadLayout.hideLayout()
            webProgress.showing = false
            webProgress.state = 2
            webProgress.visibility = View.GONE
            webProgress.currentProgress = 0f

            initLoading = false
        }
    }

    override fun destroy() {
        destroy = true
        super.destroy()
    }


}

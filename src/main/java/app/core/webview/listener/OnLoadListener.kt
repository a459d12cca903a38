package app.core.webview.listener

import com.ixmeto.offlinemodule.ResourceResult

/** Page-load events of a web view, for a screen that draws its own loading state. */
interface OnLoadListener {
    fun onLoadFinish(url: String)
    fun onLoadStart(url: String)
    fun onProgress(i: Int)
    fun onReceivedTitle(title: String)
    fun onLoadError(message: String)
}

/** Finds the offline package's file for a URL the page requests. */
interface OfflineFindResListener {
    fun findRes(url: String): ResourceResult
}

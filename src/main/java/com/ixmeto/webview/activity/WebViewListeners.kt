/*
 * Two XsWebView extensions. The first installs a web client and a chrome client that run their
 * base classes' handling first, then forward page start, finish, main-frame errors, progress and
 * title to an OnLoadListener. The second gives the view a module context and marks it as loaded
 * offline.
 */
package com.ixmeto.webview.activity

import android.graphics.Bitmap
import app.core.webview.listener.OnLoadListener
import app.jsbridge.OfflineWebViewClient
import app.jsbridge.XsChromeClient
import app.webview.XsWebView
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebView

/** Sets the page clients, reporting their load events to [listener] as well. */
fun XsWebView.setOnLoadListener(listener: OnLoadListener) {
    // Assigning both clients replaces any clients set earlier, so only the latest listener hears
    // events.
    webViewClient = object : OfflineWebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // A null URL reaches the listener as an empty string.
            listener.onLoadStart(url.orEmpty())
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            listener.onLoadFinish(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // Errors in sub-resources such as images or scripts are dropped, so only a failed main
            // document is reported.
            if (request.isForMainFrame) listener.onLoadError(error.description.toString())
        }
    }
    webChromeClient = object : XsChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            listener.onProgress(newProgress)
        }

        override fun onReceivedTitle(webview: WebView, title: String?) {
            super.onReceivedTitle(webview, title)
            listener.onReceivedTitle(title.orEmpty())
        }
    }
}

/** Serves the page's files from the module that [provider] reads. */
fun XsWebView.setOfflineFindResListener(provider: OfflineResourceProvider) {
    moduleContext = provider.moduleContext
    offlineLoaded = true
}

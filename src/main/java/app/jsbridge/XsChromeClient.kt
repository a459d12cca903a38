/*
 * Forwards web content events to the app's logging and to optional view features. Console lines go
 * to the log, and progress and titles drive loading and toolbar views only when the WebView
 * implements those types. File chooser requests need an XsWebView inside an AppCompatActivity.
 * They are answered either through a generic content picker backed by a headless result fragment,
 * or through a storage permission request that then opens an image or video picker.
 */
package app.jsbridge

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import app.core.DebugConfig
import app.logging.FileChooser
import app.logging.PickPermissionAction
import app.logging.ToastAction
import app.logging.XsLogger
import app.permission.impl.WriteExternalStoragePermission
import app.logging.result.ActivityResultSubscriber
import app.logging.result.AvoidOnResultFragment
import app.logging.result.ResultEvent
import app.util.runOnMainThread
import app.webview.LoadingWebView
import app.webview.OfflineWebView
import app.webview.ToolbarWebView
import app.webview.XsWebView
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.rxjava3.subjects.PublishSubject

open class XsChromeClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        val traceInfo = "[WEB_LOG][${consoleMessage?.messageLevel()}]" +
                "[${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}]:" +
                "${consoleMessage?.message()}"
        // Mixed-content image warnings are still logged but marked as not trackable; every other
        // console line is trackable.
        XsLogger.logInfo(traceInfo, trackAble = !traceInfo.contains("was loaded over HTTPS, but requested an insecure image"))
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // A view with a module context loads through the offline path, so page progress is mapped
        // onto 70 to 100: newProgress 50 shows 70 + 15 = 85, and 100 shows 100.
        if ((view as? OfflineWebView)?.moduleContext != null) {
            // 走了离线化域名的容器，包含离线化加载的进度条
            newProgress.let {
                (view as? LoadingWebView)?.showLoading(70 + (it * 0.3).toInt(), "资源加载中...")
            }
        } else {
            (view as? LoadingWebView)?.showLoading(newProgress, "资源加载中...") //显示进度
        }
    }

    override fun onReceivedTitle(webview: WebView, title: String?) {
        super.onReceivedTitle(webview, title)
        val traceInfo = XsLogger.simpleNameOf(this) + " onReceivedTitle title:" + title
        XsLogger.logInfo(traceInfo)
        // Null or empty titles leave the toolbar unchanged, which also makes the !! below hold.
        if (!TextUtils.isEmpty(title)) {
            (webview as? ToolbarWebView)?.revealToolbar()
            (webview as? ToolbarWebView)?.setToolbarTitle(title!!)
        }
    }

    override fun onShowFileChooser(
        webview: WebView,
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        XsLogger.logInfo(XsLogger.simpleNameOf(this) + " onShowFileChooser acceptTypes:" + params.acceptTypes.joinToString(","))
        // The view must be an XsWebView; any other type makes this cast throw.
        val activity = (webview as XsWebView).findActivity()
        // Without an AppCompatActivity the callback is answered with an empty array and false is
        // returned, so the pending chooser is settled.
        if (activity == null || activity !is AppCompatActivity) {
            callback.onReceiveValue(arrayOf())
            runOnMainThread(
                ToastAction(DebugConfig.application, "未知错误，请退出App后重试")
            )
            return false
        }
        // Both pickers share this handler. An empty path answers the chooser with no files, and
        // any other path is parsed into a single Uri.
        var handler = {
            path: String ->
            XsLogger.logInfo(XsLogger.simpleNameOf(this) + " onSelected:" + path)
            if (path.isEmpty()) {
                callback.onReceiveValue(arrayOf())
            } else {
                val imageUri: Uri = Uri.parse(path)
                callback.onReceiveValue(arrayOf(imageUri))
            }
            Unit
        }
        val acceptType =
            if (params.acceptTypes.contains("video/*")) 2
            else if (params.acceptTypes.contains("image/*")) 1
            else 0
        // Type 0 opens a generic openable-content picker without asking for permission; types 1
        // and 2 go through the storage permission with the picker action.
        if (acceptType == 0) {
            val openAlbumIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            // Reuses the headless fragment tagged AvoidOnResults if one exists. Otherwise it adds
            // one and runs pending transactions at once, so the fragment is attached before the
            // subscription below uses it.
            val fragmentManager = activity.getFragmentManager()
            var fragment = fragmentManager.findFragmentByTag("AvoidOnResults") as AvoidOnResultFragment?
            if(null == fragment){
                fragment = AvoidOnResultFragment()
                fragmentManager
                    .beginTransaction()
                    .add(fragment, "AvoidOnResults")
                    .commitAllowingStateLoss()
                fragmentManager.executePendingTransactions()
            }
            val fragmentC = fragment as AvoidOnResultFragment
            val eventRx = PublishSubject.create<ResultEvent>()
            val requesetCode = 1001
            // The subject is registered on the fragment under request code 1001, the same code
            // passed to the subscriber below.
            fragmentC.subjects.put(requesetCode, eventRx)
            val subscriber = ActivityResultSubscriber(fragmentC, openAlbumIntent, requesetCode)
            // The subscriber runs when the subscription starts, before any result is emitted. Each
            // emitted ResultEvent is passed to FileChooser together with the handler.
            eventRx.doOnSubscribe(subscriber)
                .subscribe { given0 -> FileChooser.onSelectFileResult(handler, given0) }
        } else {
            WriteExternalStoragePermission().requestPermission(
                activity,
                false,
                PickPermissionAction(activity, acceptType , callback = handler)
            )
        }
        // Returning true tells the WebView that the callback will be answered later by one of the
        // pickers.
        return true
    }
}

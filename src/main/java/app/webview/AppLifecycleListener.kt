package app.webview

import android.app.Activity
import app.logging.ActivityLifecycleTracker
import com.ixmeto.library.activity.WebViewActivity

/**
 * Tells the page of its web view when the app goes to the background and comes back.
 * WebViewActivity tells its page itself.
 */
class AppLifecycleListener(private val webView: XsWebView) : ActivityLifecycleTracker.ActivityLifecycleListener {
    override fun onCreate(activity: Activity) {}

    override fun onResume(activity: Activity) {}

    override fun onDestroy(activity: Activity) {}

    override fun onPause(activity: Activity) {}

    private fun isHost(activity: Activity) = webView.findActivity() === activity && activity !is WebViewActivity

    override fun onForeground(activity: Activity) {
        if (isHost(activity)) webView.callH5("XSLifeApi.onAppForeground")
    }

    override fun onBackground(activity: Activity) {
        if (isHost(activity)) webView.callH5("XSLifeApi.onAppBackground")
    }
}

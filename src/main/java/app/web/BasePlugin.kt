/*
 * Gives web view plugins default no-op lifecycle hooks, and in attach holds the web view and
 * activity taken from a PluginHost. attach also registers the plugin in the web view's pluginMap
 * under its pluginName. mWebView, mActivity and applicationContext must not be read before attach,
 * since the first two are lateinit and the third reads mActivity.
 */
package app.web

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import app.webview.XsWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

abstract class BasePlugin : PluginLifecycle {

    lateinit var mWebView: XsWebView
    lateinit var mActivity: AppCompatActivity

    val applicationContext by lazy { mActivity.applicationContext }

    val activity get() = mActivity
    val webView get() = mWebView
    val appContext get() = applicationContext

    val mainScope by lazy { CoroutineScope(Dispatchers.Main) }
    val defaultScope by lazy { CoroutineScope(Dispatchers.Default) }

    override fun onPrepare(api: PluginHost) {

    }

    override fun attach(api: PluginHost) {
        this.mWebView = api.webView
        this.mActivity = api.activity
        // register this plugin on the web view under its name
        mWebView.pluginMap[pluginName ?: ""] = this
    }

    override fun onResume() {

    }

    override fun onPageLoad(url: String) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    override fun onPause() {
    }

    override fun onDetach(api: PluginHost) {

    }
}

/*
 * Shows one web page, whose URL comes in the key_url extra, below a white toolbar padded down by
 * the status bar height. The page loads in a WebView built in code with JavaScript and DOM storage
 * on and file access off. The companion launch method starts it. From a non-activity context it
 * opens a new task and returns null. From an activity it reuses or adds a headless
 * AvoidOnResultFragment, registers a PublishSubject there under request code 999, and returns that
 * subject wrapped so that subscribing runs an ActivityResultSubscriber built from the fragment,
 * intent and code.
 */
package com.ixlelin.template.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import app.base.BaseActivity
import app.logging.result.ActivityResultSubscriber
import app.logging.result.AvoidOnResultFragment
import app.logging.result.ResultEvent
import ui.binding.ActivityNativeWebBinding
import com.gyf.immersionbar.ImmersionBar
import web.chrome.TitleChromeClient
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

class NativeWebActivity : BaseActivity() {

    /**
     * Inflated lazily on first access, which createContentView triggers when the content view is
     * built.
     */
    private val binding: ActivityNativeWebBinding by lazy {
        ActivityNativeWebBinding.inflate(layoutInflater)
    }

    override fun createContentView(): View {
        return binding.root
    }

    override fun initData() {

    }

    override fun initView() {
        binding.xsToolbar.visibility = View.VISIBLE
        // Top padding equal to the status bar height
        binding.xsToolbar.setPadding(0, ImmersionBar.getStatusBarHeight(this),0,0)
        binding.xsToolbar.setToolbarColor("#FFFFFF")
        // The WebView is created in code, fully configured, added to webContainer, and only then
        // given its URL.
        val webView = WebView(this)
        webView.webChromeClient = TitleChromeClient(this)
        val webSettings = webView.settings
        webSettings.setDomStorageEnabled(true)//设置启用和禁用DOM存储API。
        webSettings.setAllowFileAccess(false)
        webSettings.setDatabaseEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.javaScriptEnabled = true
        webSettings.useWideViewPort = true //设置此属性，可任意比例缩放
        webSettings.setSupportZoom(false) //设置是否支持缩放
        webSettings.loadWithOverviewMode = true //自适应屏幕
        webSettings.textZoom = 100 // 文字比例大小，默认为100
        // A secure page loads no plain-HTTP content.
        webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        binding.webContainer.addView(webView)

        val extra = intent.getStringExtra("key_url")
        // A missing key_url extra loads an empty string.
        webView.loadUrl(extra ?: "")
    }

    override fun initListener() {
    }

    companion object {

        /**
         * Lets code outside the class reach an activity's private binding.
         */
        fun bindingOf(activity: NativeWebActivity) = activity.binding

        @JvmStatic
        fun launch(context: Context, url: String): Observable<ResultEvent>? {
            val intent = Intent(context, NativeWebActivity::class.java)
            intent.putExtra("key_url", url)
            // A non-activity context has no task to start into, so FLAG_ACTIVITY_NEW_TASK is
            // required and no result can come back. Hence the null return.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            }
            val activity = context
            val code = 999
            // The fragment is found by tag, so repeated launches from one activity share one
            // instance. executePendingTransactions applies a newly added fragment at once, before
            // its subjects are used.
            var avoidOnResult = activity.fragmentManager.findFragmentByTag("AvoidOnResults") as AvoidOnResultFragment?
            if (avoidOnResult == null) {
                avoidOnResult = AvoidOnResultFragment()
                activity.fragmentManager.beginTransaction().add(avoidOnResult, "AvoidOnResults")
                    .commitAllowingStateLoss()
                activity.fragmentManager.executePendingTransactions()
            }
            val subject = PublishSubject.create<ResultEvent>()
            avoidOnResult.subjects.put(code, subject)
            val subscriber = ActivityResultSubscriber(avoidOnResult, intent, code)
            // Nothing starts until the returned Observable is subscribed. doOnSubscribe then hands
            // the subscription to the subscriber.
            return subject.doOnSubscribe(subscriber)
        }
    }
}

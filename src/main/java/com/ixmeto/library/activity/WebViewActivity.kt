/*
 * Hosts one web page in a pooled XsWebView, configured by a PageConfig and a URL taken from the
 * launching intent. pageConfig, url and xsWebView are assigned in onCreate before super.onCreate,
 * so every later callback that reads them finds them set. Plugins found through ServiceLoader
 * (PluginLifecycle and ToolbarHook) are walked at lifecycle points and during view setup, and
 * PluginHost hands them this activity and its web view. Lifecycle changes reach the page as named
 * JS events through sendJsEvent, and permission results and unconsumed activity results are
 * re-sent as local broadcasts.
 */
package com.ixmeto.library.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.base.BaseActivity
import ui.binding.WebLayoutBinding
import app.jsbridge.JsBridgeManager
import app.jsbridge.OfflineWebViewClient
import app.jsbridge.XsChromeClient
import app.logging.JsonUtils
import app.logging.WebViewPool
import app.logging.XsLogger
import app.script.logRefreshResult
import app.web.PluginHost
import app.web.PluginLifecycle
import app.web.ToolbarHook
import app.webview.XsWebView
import com.ixmeto.library.entity.BaseResult
import com.blankj.utilcode.util.AppUtils
import com.gyf.immersionbar.ImmersionBar
import java.io.Serializable
import java.util.ServiceLoader

internal open class WebViewActivity : BaseActivity(), PluginHost {

    // 创建时间
    @SuppressLint("LogNotTimber")
    private val createTime = System.currentTimeMillis()
    private lateinit var pageConfig: PageConfig

    // 要显示的页面
    private lateinit var url: String

    // 用于显示页面的 webView
    private lateinit var xsWebView: XsWebView

    private val binding: WebLayoutBinding by lazy { WebLayoutBinding.inflate(layoutInflater) }

    override val webView get() = xsWebView

    override val activity: AppCompatActivity get() = this@WebViewActivity

    /**
     * Passed through the intent as a Serializable extra, so every field type must stay
     * serializable; the defaults mean toolbar shown, white fallback color, no extra headers and no
     * forced orientation.
     */
    internal data class PageConfig(
        // back 跳转桌面
        val backToDesktopWhenGoBack: Boolean = false,
        // 是否显示标题
        val showToolbar: Boolean = true,
        // 标题布局背景颜色 仅 showToolbar == true 生效
        val toolbarColor: String? = null,
        // 初始化 URL 的请求头
        val headers: Map<String, String> = HashMap(),
        // 是否显示默认的 loading 动画
        val useDefaultLoadingAnim: Boolean = true,
        // 屏幕方向："portrait"、"landscape" 或空
        val orientation: String = ""
    ) : Serializable

    override fun onCreate(savedInstanceState: Bundle?) {
        (intent.getSerializableExtra("key_page_config") as PageConfig?)?.let {
            pageConfig = it
        } ?: let {
            pageConfig = PageConfig()
        }

        // A missing URL becomes an empty string, which is still passed to the pool and may later
        // be loaded.
        url = intent.getStringExtra("key_url") ?: ""
        xsWebView = WebViewPool.obtainWebView(this, url).apply {
            setWebViewClient(OfflineWebViewClient())
            setWebChromeClient(XsChromeClient())
        }
        super.onCreate(savedInstanceState)
        JsBridgeManager.instance.activityMonitor?.onResume()
    }

    @SuppressLint("LogNotTimber")
    override fun onDestroy() {
        sendJsEvent("XSLifeApi.onPageDestroy")

        super.onDestroy()
        for (lifecycle in serviceLoader) lifecycle.onResume()
        JsBridgeManager.instance.activityMonitor?.onPause()
        WebViewPool.recycleWebView(xsWebView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // The home item still falls through to super, so the returned value is super's, not a
        // fixed true.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        for (lifecycle in serviceLoader) lifecycle.onPrepare(this)
        sendJsEvent("XSLifeApi.onPagePause")
    }

    @SuppressLint("LogNotTimber")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Sent on every result, whatever was granted, so receivers must check request_code
        // themselves.
        with(Intent("com.ixmeto.action.localBoradcast.requestPermission")) {
            putExtra("request_code", requestCode)
            putExtra("result_permissions", permissions)
            putExtra("result_grants", grantResults)
            val result = LocalBroadcastManager.getInstance(this@WebViewActivity).sendBroadcast(this)
            XsLogger.logDebug("${XsLogger.simpleNameOf(this@WebViewActivity)} onRequestPermissionsResult: 发送广播结果 sendBroadcast = $result")
        }
    }

    @SuppressLint("LogNotTimber")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Starts true, so with no plugins the result counts as consumed; each plugin is always
        // called, and one false makes the total false (true, false gives false).
        var consume = true

        for (lifecycle in serviceLoader) {
            consume = lifecycle.onActivityResult(requestCode, resultCode, data) and consume
        }

        // 结果码 256 时交由 activityMonitor 处理
        if (resultCode == 256) {
            // With a null intent the method returns here, so nothing is logged or broadcast.
            if (data == null) return
            consume = JsBridgeManager.instance.activityMonitor
                ?.onActivityResult(requestCode, resultCode, data) ?: false
        }

        // 未被消费时用广播的模式，由子组件内部处理和注册接收
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} onActivityResult: consumed = $consume, requestCode = $requestCode, resultCode = $resultCode, data = $data")
        // Only unconsumed results are broadcast under the "com.ixmeto.action.localBoradcast" action.
        if (!consume) {
            with(Intent("com.ixmeto.action.localBoradcast")) {
                putExtra("request_code", requestCode)
                putExtra("result_code", resultCode)
                putExtra("result_data", data)
                val result =
                    LocalBroadcastManager.getInstance(this@WebViewActivity).sendBroadcast(this)
                XsLogger.logDebug("${XsLogger.simpleNameOf(this@WebViewActivity)} onActivityResult: 发送广播结果 sendBroadcast = $result")
            }
        }
    }

    override fun onBackPressed() {
        // Web history is used up first; only at the first page does back leave the page.
        if (xsWebView.canGoBack()) {
            xsWebView.goBack()
        } else {
            if (pageConfig.backToDesktopWhenGoBack) {
                val home = Intent(Intent.ACTION_MAIN)
                // Launches the home screen instead of finishing, so this activity stays in its
                // task.
                home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                home.addCategory(Intent.CATEGORY_HOME)
                startActivity(home)
            } else {
                JsBridgeManager.instance.activityMonitor?.onStart()
                AppUtils.exitApp()
            }
        }
    }

    /**
     * ServiceLoader caches the providers it has made, so each later loop over these fields reuses
     * the same plugin instances.
     */
    private val configService = ServiceLoader.load(ToolbarHook::class.java)
    private val serviceLoader = ServiceLoader.load(
        PluginLifecycle::class.java
    )

    @SuppressLint("LogNotTimber")
    override fun initListener() {
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} initListener Start")
    }

    override fun createContentView(): View {
        return binding.root
    }

    override fun getScreenOrientation(): Int? {
        // Matching is exact and case-sensitive: "Portrait" or "" gives null.
        return when (pageConfig.orientation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> null
        }
    }

    override fun initData() {}

    override fun initView() {
        // Index 0 puts the web view first among the container's children, so any later children
        // draw above it.
        binding.flContainer.addView(xsWebView, 0)

        // 页面中刷新按钮点击事件
        binding.xsToolbar.setOnClickRefreshListener {
            // The refresh button reloads through the page's own script, not WebView.reload, and
            // its result only goes to logRefreshResult.
            xsWebView.evaluateJavascript(
                "window.flutterBridge.reloadPage();",
                ::logRefreshResult
            )
        }
        for (hook in configService) hook.bindToolbar(binding.xsToolbar)

        var toolbarColor = pageConfig.toolbarColor

        // A null, empty or blank color becomes white, so the toolbar always gets some string.
        if (toolbarColor.isNullOrBlank()) {
            toolbarColor = "#FFFFFF"
        }

        if (pageConfig.showToolbar) {
            ImmersionBar.with(this@WebViewActivity, false).run {
                // Color.parseColor throws on an unparseable string. The catch only logs it, and
                // init() still runs.
                try {
                    val color = Color.parseColor(toolbarColor)
                    statusBarColorInt(color)
                    autoDarkModeEnable(true, 0.2f)
                    navigationBarColor(android.R.color.white)
                    navigationBarDarkIcon(true, 0.2f)
                    fitsSystemWindows(true)
                } catch (e: Exception) {
                    XsLogger.logDebug("状态栏配置异常，e = $e")
                }
                init()
            }
            // Gets the raw string even when parsing failed above.
            binding.xsToolbar.setToolbarColor(toolbarColor)
        } else {
            // Without a toolbar no status bar color is set; only the font is darkened.
            ImmersionBar.with(this@WebViewActivity, false).run {
                navigationBarColor(android.R.color.white)
                navigationBarDarkIcon(true, 0.2f)
                statusBarDarkFont(true, 0.2f)
                init()
            }
        }

        binding.xsToolbar.visibility =
            if (pageConfig.showToolbar) android.view.View.VISIBLE else android.view.View.GONE

        for (lifecycle in serviceLoader) lifecycle.attach(this)
        for (hook in configService) hook.onToolbarDetach()

        // Loads with the configured headers only when initUrl is blank; otherwise the web view is
        // left with what it already holds.
        if (xsWebView.initUrl.isBlank()) {
            xsWebView.loadUrl(url, pageConfig.headers)
        }
    }

    override fun isFullScreenStatusBar() = false

    override fun onResume() {
        super.onResume()

        for (lifecycle in serviceLoader) lifecycle.onDetach(this)
        sendJsEvent("XSLifeApi.onPageResume")
    }

    override fun onStart() {
        super.onStart()
        JsBridgeManager.instance.activityMonitor?.onStop()
    }

    override fun onStop() {
        super.onStop()
        JsBridgeManager.instance.activityMonitor?.onDestroy()
    }

    /**
     * Forwards the base class's background hook to the page as an app-level event, separate from
     * the page pause event.
     */
    override fun onPauseHook() {
        sendJsEvent("XSLifeApi.onAppBackground")
    }

    override fun onResumeHook() {
        sendJsEvent("XSLifeApi.onAppForeground")
    }

    /**
     * Every event carries the same payload: one JSON string of a BaseResult built from Unit,
     * "success", 0 and "成功".
     */
    private fun sendJsEvent(method: String) {
        xsWebView.let {
            it.callHandler(method, arrayOf(JsonUtils.toJson(BaseResult(Unit, "success", 0, "成功"))))
        }
    }
}

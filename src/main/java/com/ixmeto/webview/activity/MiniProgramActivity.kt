/*
 * Shows a web page in an XsWebView taken from WebViewPool. The page loads straight from an http
 * module id in online mode. Otherwise it loads from an offline module, using the manifest entry
 * URL plus the path once the ModuleContext reports success. Progress goes to a LoadingView: module
 * loading fills 0–70, and page rendering fills 70–100 once a manifest exists. Lifecycle,
 * back-press and page events are forwarded to the page as named callH5 handlers and to every
 * PluginLifecycle found by ServiceLoader. The companion navigate writes the intent extras that
 * this class reads back, and from an Activity it returns an Observable that starts the screen for
 * a result when subscribed.
 */
package com.ixmeto.webview.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.lifecycle.coroutineScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.base.BaseActivity
import app.logging.JsonUtils
import app.logging.XsLogger
import app.logging.result.AvoidOnResultFragment
import app.dialog.LoadingView
import app.dialog.TopActionLayout
import app.webview.XsWebView
import app.core.DebugConfig
import ui.binding.ActivityMiniAppBinding
import app.debug.DebugConsole
import app.core.webview.listener.OnLoadListener
import app.mode.NetworkMode
import app.web.PluginHost
import app.web.PluginLifecycle
import app.logging.KeyboardHeightObserver
import app.logging.WebViewPool
import app.util.runOnMainThread
import com.gyf.immersionbar.ImmersionBar
import java.util.ServiceLoader

import com.ixmeto.library.entity.BaseResult
import com.ixmeto.offlinemodule.ModuleContext
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.of
import com.ixmeto.offlinemodule.internal.data.loader.FailedReason
import com.ixmeto.offlinemodule.internal.data.loader.LoadState
import com.ixmeto.offlinemodule.internal.data.model.MppManifest

import io.reactivex.rxjava3.subjects.PublishSubject

import io.reactivex.rxjava3.core.Observable

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.json.JSONObject

/**
 *  小程序
 */
open class MiniProgramActivity : BaseActivity(), PluginHost {
    
    /**
     * Created only while debugging is enabled and the launch extra allows it; once debugging is
     * off its entry is removed and it is dropped.
     */
    private var console: DebugConsole? = null
    
    /**
     * Replaced by loadPage and returned to WebViewPool both on replacement and in onDestroy, so
     * any reference held elsewhere may point to a recycled instance.
     */
    private lateinit var xsWebView: XsWebView
    /**
     * Stays null in online mode, so the null-safe calls in initConsole and launchWeb then do
     * nothing.
     */
    private var moduleContext: ModuleContext? = null
    /** Collects the current moduleContext's state; a refresh cancels it before collecting anew. */
    private var stateJob: Job? = null
    /**
     * Set on a successful module load; once non-null, onProgress maps page progress into the
     * 70–100 range instead of reporting it raw.
     */
    private var mppManifest: MppManifest? = null
    private val tag = MiniProgramActivity::class.java.simpleName
    /**
     * Plugins found here are iterated on each lifecycle event below; ServiceLoader keeps the
     * instances it has created, so the same plugins see every event.
     */
    private val serviceLoader = ServiceLoader.load(PluginLifecycle::class.java)
    // 页面加载完成前才更新加载进度
    private var progressEnabled = true
    private val binding by lazy { ActivityMiniAppBinding.inflate(layoutInflater) }
    private val loadingView by lazy { LoadingView(this) }
    private val titleBar by lazy { TopActionLayout(this) }
    /**
     * Read by updateTitleBar; when false the toolbar stays hidden whatever title the page reports.
     */
    private var showToolBar = true
    override val activity: BaseActivity
        get() = this

    fun readToolBarOption() {
        // Defaults to true only when the extra is absent; navigate always writes it, with false as
        // its default.
        showToolBar = intent.getBooleanExtra("key_mini_app_show_tool_bar", true)
    }

    override fun onResumeHook() {
        callH5("XSLifeApi.onAppForeground")
    }

    override fun onPauseHook() {
        callH5("XSLifeApi.onAppBackground")
    }

    override fun isFullScreenStatusBar() = true

    /**
     * Any other value, including the empty string navigate sends by default, yields null.
     */
    override fun getScreenOrientation(): Int? = when (intent.getStringExtra("key_mini_app_orientation")) {
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else -> null
    }
    
    private fun initConsole() {
        // Defaults to showing the console if the extra is absent.
        val showConsole = intent.getBooleanExtra("key_mini_app_show_console", true)
        // 初始化console
        if (DebugConfig.isDebugEnabled() && console == null && showConsole) {
            console = DebugConsole(this, xsWebView)
            // In onCreate this runs before initOffline, so moduleContext is still null there; the
            // state collector fills in the console's module id and info later.
            moduleContext?.let {
                console?.moduleId = it.moduleId()
                console?.moduleInfo = it.currentModule()
            }
        } else if (!DebugConfig.isDebugEnabled()) {
            console?.removeEntry()
            console = null
        }
    }

    /**
     * 初始化离线模块
     */
    private fun initOffline() {
        XsLogger.log("$tag initOffline Start")
        // A missing extra gives null, which is not ONLINE, so the offline path continues.
        val offlineMode = intent.getSerializableExtra("key_mini_app_offline_mode")
        // 线上模式直接返回
        if (offlineMode == NetworkMode.ONLINE) return
        // Missing extras become empty strings, so the module is built even with an empty id.
        val moduleId = intent.getStringExtra("key_mini_app_module_id") ?: ""
        val path = intent.getStringExtra("key_mini_app_path") ?: ""
        val env = intent.getStringExtra("key_mini_app_env") ?: ""
        val version = intent.getStringExtra("key_mini_app_version") ?: ""
        val offlineModule = OfflineModule(moduleId, env, version)

        // Bound to the lifecycle scope, so the state collection below is cancelled when the
        // activity is destroyed, or when a refresh collects a new context's state.
        moduleContext = of(offlineModule, lifecycle.coroutineScope)
        moduleContext?.let { module ->
            stateJob?.cancel()
            // Each state emission drives the UI: IDLE tags the console, LOADING updates progress,
            // Succeed loads the entry page, and Failed shows an error or falls back.
            stateJob = module.state().onEach {
                XsLogger.log("$tag moduleContext state=${it}, progress=${it.progress}")
                if (it is LoadState.IDLE) {
                    console?.moduleId = module.moduleId()
                } else if (it is LoadState.Succeed) {
                    mppManifest = module.currentModule().mppManifest
                    console?.moduleInfo = module.currentModule()
                    // The page URL is the manifest entry URL with the intent path appended; a null
                    // manifest or entry URL would be concatenated as the text null.
                    xsWebView.loadUrl(mppManifest?.entryUrl + path)
                    // From here the web view asks this module for its resources by URL.
                    xsWebView.setOfflineFindResListener(OfflineResourceProvider(module))
                    XsLogger.log("$tag moduleContext success" + " currentModule == null")
                } else if (it is LoadState.LOADING) {
                    // Module progress is scaled into the first 70 percent, so progress 50 shows as
                    // 35.
                    showLoading((it.progress * 0.7).toInt(), it.progressDesc)
                } else if (it is LoadState.Failed) {
                    // In AUTO mode an unregistered module id that is itself an http URL is loaded
                    // directly; any other failure shows the loader's message.
                    if (it.failedReason is FailedReason.NotRegistered && offlineMode == NetworkMode.AUTO) {
                        if (moduleId.startsWith("http")) {
                            xsWebView.loadUrl(moduleId)
                            XsLogger.log("$tag moduleContext fail mode auto loadUrl")
                        } else {
                            errorLoading("跳转地址不正确")
                            XsLogger.log("$tag moduleContext fail mode auto error url")
                        }
                    } else {
                        errorLoading(it.failedReason.message)
                    }
                }
            }.launchIn(lifecycle.coroutineScope)
            module.candidateModule()
            // 新版本就绪时通知 H5 的回调，未被注册到任何地方
            val onUpdateReady: suspend (MppManifest?) -> Unit = { manifest ->
                if (manifest != null) {
                    val map = JsonUtils.toMap(JSONObject(JsonUtils.toJson(manifest)))
                    callH5(
                        "XSMiniProgramApi.onUpdateReady",
                        arrayOf<Any?>(JsonUtils.toJson(BaseResult(map, "success", 0, "成功")))
                    )
                }
            }
            XsLogger.log("$tag initOffline End")
        }
    }

    /**
     * In online mode, an http module id loads directly and any other id shows an error. In the
     * other modes, load() starts the module whose state flow initOffline collects.
     */
    private fun launchWeb() {
        XsLogger.log("$tag launchWeb Start")
        val moduleId = intent.getStringExtra("key_mini_app_module_id") ?: ""
        // Unlike initOffline, a missing mode extra counts as ONLINE here.
        val offlineMode = intent.getSerializableExtra("key_mini_app_offline_mode") ?: NetworkMode.ONLINE
        if (offlineMode == NetworkMode.ONLINE && moduleId.startsWith("http")) {
            xsWebView.loadUrl(moduleId)
        } else if (offlineMode == NetworkMode.ONLINE && !moduleId.startsWith("http")) {
            errorLoading("跳转地址非法")
        } else {
            moduleContext?.load()
        }
        showLoading()
        XsLogger.log("$tag launchWeb End")
    }
    
    /**
     * Rebuilds the page from scratch for the refresh and retry buttons: a fresh pooled view, a new
     * module context and state collector, and a new load listener.
     */
    fun loadPage() {
        // Re-enables progress updates that onLoadFinish turned off.
        progressEnabled = true
        showLoading()
        serviceLoader.forEach { it.onResume() }
        // The old view goes back to the pool before a new one is obtained and added to
        // webContainer.
        WebViewPool.recycleWebView(xsWebView)
        xsWebView = WebViewPool.obtainWebView(this, "")
        binding.webContainer.addView(xsWebView)
        // Plugins are attached again so they see the new view.
        serviceLoader.forEach { it.attach(this) }
        initOffline()
        launchWeb()
        // The load listener was set on the previous view, so the new one needs its own.
        initListener()
    }

    /**
     * Always the current instance, which changes after loadPage.
     */
    override val webView get() = xsWebView

    //<editor-fold desc="生命周期部分">
    override fun onCreate(savedInstanceState: Bundle?) {
        // 初始化WebView
        xsWebView = WebViewPool.obtainWebView(this, "")
        readToolBarOption()
        // The console is created before the module context exists; see the collector in
        // initOffline.
        initConsole()
        // 初始化离线
        initOffline()
        // Loading starts before super.onCreate, using the view obtained just above.
        launchWeb()
        super.onCreate(savedInstanceState)
        // Observes keyboard height on the root container.
        KeyboardHeightObserver(binding.flContainer)
        //注册watchManager
        DebugConfig.activityStack.add(this)
    }

    override fun createContentView(): View = binding.root

    override fun initData() {}

    /**
     * Places the loading view over flContainer with the title bar inside it, so close and refresh
     * stay reachable while loading; refresh rebuilds through loadPage.
     */
    override fun initView() {
        serviceLoader.forEach { it.attach(this) }
        binding.flContainer.addView(loadingView)
        binding.webContainer.addView(xsWebView)
        loadingView.addView(titleBar)
        titleBar.setOnCloseClickListener { finish() }
        titleBar.setOnRefreshClickListener { loadPage() }
        // The toolbar is padded by the status bar height because the activity draws under a
        // full-screen status bar.
        binding.xsToolbar.setPadding(0, ImmersionBar.getStatusBarHeight(this), 0, 0)
        binding.xsToolbar.setToolbarColor("#FFFFFF")
        // 隐藏刷新按钮
        binding.xsToolbar.setRefreshButtonVisibility(View.GONE)
        // 隐藏更多(...)按钮
        binding.xsToolbar.setRightTextButtonVisibility(View.GONE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Starts true and is combined with each plugin's answer. If any plugin returns false, the
        // result is rebroadcast; with no plugins nothing is sent.
        var consumed = true
        // The non-short-circuit and makes every plugin receive the result even after one returns
        // false.
        serviceLoader.forEach { consumed = consumed and it.onActivityResult(requestCode, resultCode, data) }
        XsLogger.log("$tag onActivityResult: consumed = $consumed, requestCode = $requestCode, resultCode = $resultCode, data = $data")
        if (!consumed) {
            val intent = Intent("com.ixmeto.action.localBoradcast")
            intent.putExtra("request_code", requestCode)
            intent.putExtra("result_code", resultCode)
            // Intent is Parcelable, so non-null data is passed as is and null stays null.
            intent.putExtra("result_data", data as? Parcelable)
            val sendBroadcast = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            XsLogger.log("$tag onActivityResult: 发送广播结果 sendBroadcast = $sendBroadcast")
        }
    }

    /**
     * Permission results are always rebroadcast; plugins are not consulted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val intent = Intent("com.ixmeto.action.localBoradcast.requestPermission")
        intent.putExtra("request_code", requestCode)
        intent.putExtra("result_permissions", permissions)
        intent.putExtra("result_grants", grantResults)
        val sendBroadcast = LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        XsLogger.log("$tag onRequestPermissionsResult: 发送广播结果 sendBroadcast = $sendBroadcast")
    }

    override fun onPause() {
        super.onPause()
        serviceLoader.forEach { it.onPrepare(this) }
        // The page is told after the framework pause and after the plugins are called.
        callH5("XSLifeApi.onPagePause")
    }

    override fun onResume() {
        super.onResume()
        serviceLoader.forEach { it.onDetach(this) }
        callH5("XSLifeApi.onPageResume")
    }

    override fun onDestroy() {
        // The page is notified first, while the view is still live, and the view is returned to
        // the pool last.
        callH5("XSLifeApi.onPageDestroy")
        super.onDestroy()
        if (DebugConfig.activityStack.contains(this)) {
            DebugConfig.activityStack.remove(this)
        }
        serviceLoader.forEach { it.onResume() }
        WebViewPool.recycleWebView(xsWebView)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // H5 is told of the back press even when the page controller stops the navigation.
        callH5("XSMiniProgramApi.onBackClick")
        // A disabled page controller stops all further handling, so the activity neither navigates
        // back nor closes.
        if (xsWebView.pageController?.enabled == false) return
        if (xsWebView.canGoBack()) {
            xsWebView.goBack()
        } else if (intent.getBooleanExtra("key_mini_app_back_to_desk", false)) {
            val launcherIntent = Intent(Intent.ACTION_MAIN)
            launcherIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            launcherIntent.addCategory(Intent.CATEGORY_HOME)
            startActivity(launcherIntent)
        } else {
            super.onBackPressed()
        }
    }
    //</editor-fold>

    override fun initListener() {
        XsLogger.log("$tag initListener Start")
        xsWebView.setOnLoadListener(object : OnLoadListener {
            override fun onLoadFinish(url: String) {
                // Only a finished load past 99 percent hides the loading view and stops further
                // progress updates until loadPage re-enables them.
                if (xsWebView.progress > 99) {
                    loadingView.showProgress(100, "加载完成")
                    loadingView.hideLayout()
                    progressEnabled = false
                }
                XsLogger.log("$tag onLoadFinish Cast:${System.currentTimeMillis() - startTime}ms url:$url progress:${xsWebView.progress}")
            }

            override fun onLoadStart(url: String) {
                XsLogger.log("$tag onLoadStart Cast:${System.currentTimeMillis() - startTime}ms url:$url webView:$xsWebView")
            }

            // With a manifest, page progress maps to 70 plus 30 percent of it, so 50 shows as 85;
            // without one, the raw value is shown.
            override fun onProgress(i: Int) {
                XsLogger.log("$tag onProgress:$i")
                if (!progressEnabled) return
                var current = i
                val desc = if (mppManifest != null) {
                    current = 70 + (i * 0.3).toInt()
                    "页面渲染中..."
                } else {
                    "资源加载中..."
                }
                showLoading(current, desc)
            }

            override fun onReceivedTitle(title: String) {
                XsLogger.log("$tag onReceivedTitle $title")
                // Empty titles are ignored; others are shown on a white toolbar with the title
                // color left empty, so the text color is computed.
                if (!TextUtils.isEmpty(title)) {
                    updateTitleBar(true, "#FFFFFF", "", title)
                }
            }

            override fun onLoadError(message: String) {
                errorLoading(message)
            }
        })
    }

    /**
     * The status bar uses dark font only when no title color is given and isLightColor reports the
     * background light, which also makes the title black; otherwise the title is white.
     */
    private fun updateTitleBar(show: Boolean, bgColor: String, titleColor: String, title: String) {
        if (show && showToolBar) {
            binding.xsToolbar.setTitle(title)
            binding.xsToolbar.setToolbarColor(bgColor)
            // 没有输入字体颜色按照背景色自动计算
            var titleTextColor = "#FFFFFF"
            if (TextUtils.isEmpty(titleColor)) {
                if (binding.xsToolbar.isLightColor(bgColor)) {
                    ImmersionBar.with(this, false).statusBarDarkFont(true, 0.2f).init()
                    titleTextColor = "#000000"
                } else {
                    ImmersionBar.with(this, false).statusBarDarkFont(false, 0.2f).init()
                }
            } else {
                ImmersionBar.with(this, false).statusBarDarkFont(false, 0.2f).init()
            }
            binding.xsToolbar.setTitleColor(titleTextColor)
            binding.xsToolbar.setVisibility(View.VISIBLE)
        } else {
            binding.xsToolbar.setVisibility(View.GONE)
        }
    }

    /**
     * By default sends one argument, the JSON of a BaseResult with a Unit payload and a success
     * status.
     */
    private fun callH5(method: String, params: Array<Any?> = arrayOf<Any?>(
        JsonUtils.toJson(
            BaseResult(
                Unit,
                "success",
                0,
                "成功"
            )
        )
    )) {
        xsWebView.callHandler(method, params)
    }

    /**
     * Does nothing unless the show_loading extra is true, and navigate's default is false. Any
     * value above 99 shows 100 and hides the layout.
     */
    fun showLoading(current: Int = 0, desc: String? = "加载中") {
        if (intent.getBooleanExtra("key_mini_app_show_loading", false)) {
            if (current > 99) {
                loadingView.showProgress(100, "加载完成")
                loadingView.hideLayout()
            } else {
                loadingView.showProgress(current, desc ?: "")
            }
        }
    }

    /**
     * A null message is shown as an empty string.
     */
    fun errorLoading(message: String?) {
        XsLogger.log("$tag errorLoading")
        // A retry that rebuilds the page through loadPage is offered only while the view is not destroyed.
        if (!xsWebView.destroy) {
            loadingView.showMessage(message ?: "") {
                loadPage()
            }
        } else {
            loadingView.showMessage(message ?: "")
        }
    }

    companion object Companion {

        /**
         * Returns null for an empty module id or for a non-Activity context. Otherwise it returns
         * an Observable tied to request code 999.
         */
        fun navigate(
            context: Context,
            moduleId: String,
            path: String = "",
            env: String = "",
            version: String = "",
            offlineMode: NetworkMode = NetworkMode.OFFLINE,
            backToDesk: Boolean = false,
            showConsole: Boolean = true,
            showToolBar: Boolean = false,
            showLoading: Boolean = false,
            orientation: String = ""
        ): Observable<*>? {
            XsLogger.log("MiniAppActivity navigate moduleId:${moduleId}")
            XsLogger.log("MiniAppActivity navigate path:${path}")
            XsLogger.log("MiniAppActivity navigate env:${env}")
            XsLogger.log("MiniAppActivity navigate version:${version}")
            XsLogger.log("MiniAppActivity navigate offlineMode:${offlineMode}")
            XsLogger.log("MiniAppActivity navigate backToDesk:${backToDesk}")
            XsLogger.log("MiniAppActivity navigate showConsole:${showConsole}")
            XsLogger.log("MiniAppActivity navigate showToolBar:${showToolBar}")
            XsLogger.log("MiniAppActivity navigate orientation:${orientation}")
            if (TextUtils.isEmpty(moduleId)) {
                // The toast is posted to the main thread, so navigate can be called from any
                // thread.
                runOnMainThread { Toast.makeText(context, "跳转失败，moduleId 为空", Toast.LENGTH_SHORT).show() }
                return null
            }
            val intent = Intent(context, MiniProgramActivity::class.java)
            intent.putExtra("key_mini_app_module_id", moduleId)
            intent.putExtra("key_mini_app_path", path)
            intent.putExtra("key_mini_app_env", env)
            intent.putExtra("key_mini_app_version", version)
            intent.putExtra("key_mini_app_offline_mode", offlineMode)
            intent.putExtra("key_mini_app_back_to_desk", backToDesk)
            intent.putExtra("key_mini_app_show_console", showConsole)
            intent.putExtra("key_mini_app_show_tool_bar", showToolBar)
            intent.putExtra("key_mini_app_orientation", orientation)
            intent.putExtra("key_mini_app_show_loading", showLoading)
            if (context !is Activity) {
                XsLogger.log("MiniAppActivity navigate context !is Activity")
                // Starting an activity from a non-Activity context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                // 通过无界面的 Fragment 接收页面返回结果
                val fragment = context.fragmentManager.findFragmentByTag("AvoidOnResults") as AvoidOnResultFragment?
                    ?: AvoidOnResultFragment().also {
                        val fragmentManager = context.fragmentManager
                        fragmentManager.beginTransaction().add(it, "AvoidOnResults").commitAllowingStateLoss()
                        // Runs the add at once so the fragment is attached before it starts the
                        // activity.
                        fragmentManager.executePendingTransactions()
                    }
                val subject = PublishSubject.create<Any>()
                // The subject for request code 999 is stored on the fragment so the result can be
                // delivered to it.
                fragment.subjects[999] = subject
                // Nothing starts until subscription; each subscription starts the activity again.
                return subject.doOnSubscribe { fragment.startActivityForResult(intent, 999) }
            }
            return null
        }
    }
    
}

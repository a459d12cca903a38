/*
 * Hosts a mini app inside an OfflineWebContainer and relays the activity's platform callbacks to
 * it. The companion navigate packs the launch options into intent extras, and initMiniApp reads
 * them back, builds the container and loads the module before super.onCreate runs. Lifecycle, back
 * and menu events are forwarded to the container's web view and plugins, while activity and
 * permission results go out as local broadcasts. The finished flag is checked first in every
 * forwarding hook, so when it is true the container is never built and no hook touches it. From an
 * Activity, navigate returns an Observable tied to a headless result fragment.
 */
package com.ixmeto.library.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixlelin.stock.android.R.layout as LayoutIds
import com.ixlelin.stock.android.R.id as ViewIds
import app.base.BaseActivity
import app.logging.result.ResultEvent
import app.mode.NetworkMode
import ui.binding.FrameLayoutPair
import app.logging.XsLogger
import app.logging.KeyboardHeightObserver
import app.logging.ToastAction
import app.logging.result.ActivityResultSubscriber
import app.logging.result.AvoidOnResultFragment
import app.webview.OfflineWebContainer
import app.webview.OfflineWebView
import app.util.runOnMainThread
import com.ixmeto.offlinemodule.LoadMode
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

open class MiniProgramActivity : BaseActivity() {
    /**
     * Extra keys read by initMiniApp and getScreenOrientation; navigate writes the same strings as
     * literals, so a renamed key must be changed in both places.
     */
    private var KEY_MINI_APP_MODULE_ID = "key_mini_app_module_id"
    private var KEY_MINI_APP_PATH = "key_mini_app_path"
    private var KEY_MINI_APP_ENV = "key_mini_app_env"
    private var KEY_MINI_APP_VERSION = "key_mini_app_version"
    private var KEY_MINI_APP_OFFLINE_MODE = "key_mini_app_offline_mode"
    private var KEY_MINI_APP_OFFLINE_LOAD_TYPE = "key_mini_app_offline_load_type"
    private var KEY_MINI_APP_BACK_TO_DESK = "key_mini_app_back_to_desk"
    private var KEY_MINI_APP_SHOW_TOOL_BAR = "key_mini_app_show_tool_bar"
    private var KEY_MINI_APP_ORIENTATION = "key_mini_app_orientation"
    private var KEY_MINI_APP_SHOW_LOADING = "key_mini_app_show_loading"
    private var KEY_MINI_APP_SHOW_PROGRESS = "key_mini_app_show_progress"
    private var KEY_MINI_APP_NEED_FAKE_STATUS_BAR = "key_mini_app_need_fake_status_bar"

    /**
     * Assigned only in initMiniApp; every hook that reads it returns early when finished is true,
     * because reading an unassigned lateinit property throws.
     */
    lateinit var webViewContainer: OfflineWebContainer
    /**
     * When true, onCreate skips initMiniApp and every other hook returns before touching
     * webViewContainer.
     */
    var finished = false
    var showLoading = false

    /**
     * Inflated on first access, so createContentView and the KeyboardHeightObserver in onCreate
     * share one view tree; the layout root must be a FrameLayout or the cast throws.
     */
    val binding: FrameLayoutPair by lazy {
        val root = layoutInflater.inflate(LayoutIds.activity_mini_app, null, false)
        val webContainer = root.findViewById<FrameLayout>(ViewIds.webContainer)
            ?: throw NullPointerException("Missing required view with ID: " + "webContainer")
        FrameLayoutPair(root as FrameLayout, webContainer)
    }


    override fun isFullScreenStatusBar(): Boolean {
        return true
    }


    override fun createContentView(): View {
        return binding.root
    }


    /**
     * Attaches the container built in initMiniApp to the inflated placeholder.
     */
    override fun initView() {
        if (finished) return
        binding.webContainer.addView(webViewContainer)
    }


    override fun initListener() {

    }

    override fun initData() {
        if (finished) return
    }


    override fun getScreenOrientation(): Int? {
        // Any value other than the two known strings falls back to portrait, e.g. navigate's
        // default "" gives SCREEN_ORIENTATION_PORTRAIT.
        return when (intent.getStringExtra(KEY_MINI_APP_ORIENTATION)) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before the superclass call so that webViewContainer is already set if the
        // superclass's onCreate reaches initView.
        if (!finished)
            initMiniApp()
        super.onCreate(savedInstanceState)
        KeyboardHeightObserver(binding.webContainer)
    }

    override fun onDestroy() {
        // The superclass is torn down first; the container is released afterwards unless it was
        // never built.
        super.onDestroy()
        if (finished) return
        webViewContainer.release()
    }

    override fun onPause() {
        super.onPause()
        if (finished) return
        // Notify every loaded plugin of the pause
        for (plugin in webViewContainer.xsWebView.serviceLoader) {
            plugin.onPrepare(webViewContainer)
        }
    }

    override fun onResume() {
        super.onResume()
        if (finished) return
        // Notify every loaded plugin of the resume
        for (plugin in webViewContainer.xsWebView.serviceLoader) {
            plugin.onDetach(webViewContainer)
        }
    }

    override fun onBackPressed() {
        if (finished) return
        // The page is told about the back press before any navigation decision is made.
        webViewContainer.callJavascript("XSMiniProgramApi.onBackClick")
        // Only an explicit false stops here; a null pageController lets back handling continue.
        if (webViewContainer.pageController?.enabled == false) return
        // Web history is consumed first; the activity is only left once the page cannot go back.
        if (webViewContainer.xsWebView.canGoBack()) {
            webViewContainer.xsWebView.goBack()
            return
        }
        // With the flag set, the home screen is brought forward and this activity is not finished.
        if (intent.getBooleanExtra(KEY_MINI_APP_BACK_TO_DESK, false)) {
            val homeIntent = Intent(Intent.ACTION_MAIN)
            homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            homeIntent.addCategory(Intent.CATEGORY_HOME)
            startActivity(homeIntent)
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        // The home item is handled but the superclass result is still returned, so it is not
        // reported as consumed here.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} onActivityResult: consumed = false, requestCode = $requestCode, resultCode = $resultCode, data = $data",)
        // 发送广播
        val broadcastIntent = Intent("com.ixmeto.action.localBoradcast")
        broadcastIntent.putExtra("request_code", requestCode)
        broadcastIntent.putExtra("result_code", resultCode)
        // A non-null Intent is Parcelable and is passed through; a null result stays null.
        broadcastIntent.putExtra("result_data", if (data is Parcelable) data else null)
        // LocalBroadcastManager returns true only if at least one receiver matched, and that value
        // is only logged.
        val sendBroadcast =
            LocalBroadcastManager.getInstance(this@MiniProgramActivity)
                .sendBroadcast(broadcastIntent)
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} onActivityResult: 发送广播结果 sendBroadcast = $sendBroadcast")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 发送广播
        val broadcastIntent = Intent("com.ixmeto.action.localBoradcast.requestPermission")
        broadcastIntent.putExtra("request_code", requestCode)
        // Permissions and grant results are sent as parallel arrays under separate keys.
        broadcastIntent.putExtra("result_permissions", permissions)
        broadcastIntent.putExtra("result_grants", grantResults)
        val sendBroadcast =
            LocalBroadcastManager.getInstance(this@MiniProgramActivity)
                .sendBroadcast(broadcastIntent)
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} onRequestPermissionsResult: 发送广播结果 sendBroadcast = $sendBroadcast")
    }

    fun initMiniApp() {
        // Stored on the activity and also passed to the container constructor.
        showLoading = intent.getBooleanExtra(KEY_MINI_APP_SHOW_LOADING, false)
        webViewContainer = OfflineWebContainer(this, null, intent.getBooleanExtra(KEY_MINI_APP_SHOW_TOOL_BAR, false), showLoading,
            intent.getBooleanExtra(KEY_MINI_APP_SHOW_PROGRESS,false), intent.getBooleanExtra(KEY_MINI_APP_NEED_FAKE_STATUS_BAR,false))
        // Views are initialised before the offline config is set and the module is loaded.
        webViewContainer.initViews()
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} initOffline Start")
        // Both serializable casts require the extras to be present; a launch that bypasses
        // navigate and omits them throws here.
        webViewContainer.offlineConfig = OfflineWebView.OfflineConfig(
            mode = intent.getSerializableExtra(KEY_MINI_APP_OFFLINE_MODE) as NetworkMode,
            env = intent.getStringExtra(KEY_MINI_APP_ENV) ?: "",
            version = intent.getStringExtra(KEY_MINI_APP_VERSION) ?: "",
            path = intent.getStringExtra(KEY_MINI_APP_PATH) ?: "",
            loadMode = intent.getSerializableExtra(KEY_MINI_APP_OFFLINE_LOAD_TYPE) as LoadMode
        )
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} launchWeb Start")
        // The module id is passed to loadUrl, with "" if the extra is missing.
        webViewContainer.loadUrl(intent.getStringExtra(KEY_MINI_APP_MODULE_ID) ?: "")
        XsLogger.logDebug("${XsLogger.simpleNameOf(this)} launchWeb End")
    }


    companion object {
        fun navigate(
            context: Context,
            moduleId: String,
            path: String = "",
            env: String = "",
            version: String = "",
            offlineMode: NetworkMode = NetworkMode.OFFLINE,
            offlineLoadType: LoadMode = LoadMode.REMOTE_FIRST,
            backToDesk: Boolean = false,
            showToolBar: Boolean = false,
            showLoading: Boolean = false,
            orientation: String = "",
            showProgress: Boolean = false,
            needFakeStatusBar: Boolean = false
        ): Observable<ResultEvent>? {
            XsLogger.logDebug("MiniAppActivity navigate moduleId:$moduleId")
            XsLogger.logDebug("MiniAppActivity navigate path:$path")
            XsLogger.logDebug("MiniAppActivity navigate env:$env")
            XsLogger.logDebug("MiniAppActivity navigate version:$version")
            XsLogger.logDebug("MiniAppActivity navigate offlineMode:$offlineMode")
            XsLogger.logDebug("MiniAppActivity navigate offlineLoadType:$offlineLoadType")
            XsLogger.logDebug("MiniAppActivity navigate backToDesk:$backToDesk")
            XsLogger.logDebug("MiniAppActivity navigate showToolBar:$showToolBar")
            XsLogger.logDebug("MiniAppActivity navigate orientation:$orientation")
            XsLogger.logDebug("MiniAppActivity navigate showProgress:$showProgress")
            XsLogger.logDebug("MiniAppActivity navigate needFakeStatusBar:$needFakeStatusBar")
            // An empty moduleId shows a toast on the main thread and returns null without
            // launching anything.
            if (TextUtils.isEmpty(moduleId)) {
                runOnMainThread(ToastAction(context, "跳转失败，moduleId 为空"))
                return null
            }
            // Every launch from an Activity registers its subject under this same fixed request
            // code.
            val requestCode = 999
            val intent = Intent(context, MiniProgramActivity::class.java)
            intent.putExtra("key_mini_app_module_id", moduleId)
            intent.putExtra("key_mini_app_path", path)
            intent.putExtra("key_mini_app_env", env)
            intent.putExtra("key_mini_app_version", version)
            intent.putExtra("key_mini_app_offline_mode",offlineMode)
            intent.putExtra("key_mini_app_offline_load_type", offlineLoadType)
            intent.putExtra("key_mini_app_back_to_desk", backToDesk)
            intent.putExtra("key_mini_app_show_tool_bar", showToolBar)
            intent.putExtra("key_mini_app_orientation", orientation)
            intent.putExtra("key_mini_app_show_loading", showLoading)
            intent.putExtra("key_mini_app_show_progress", showProgress)
            intent.putExtra("key_mini_app_need_fake_status_bar", needFakeStatusBar)
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and here
            // no result stream can be returned, so the caller gets null.
            if (context !is Activity) {
                XsLogger.logDebug("MiniAppActivity navigate context !is Activity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            }
            // Results are delivered through a headless fragment attached to the activity
            var fragment = context.fragmentManager.findFragmentByTag("AvoidOnResults") as AvoidOnResultFragment?
            if (fragment == null) {
                fragment = AvoidOnResultFragment()
                val fragmentManager = context.fragmentManager
                fragmentManager.beginTransaction().add(fragment, "AvoidOnResults").commitAllowingStateLoss()
                // Executing the pending transaction at once makes the newly added fragment
                // findable by tag before the subject is registered.
                fragmentManager.executePendingTransactions()
            }
            val subject = PublishSubject.create<ResultEvent>()
            fragment.subjects.put(requestCode, subject)
            val subscriber = ActivityResultSubscriber(fragment, intent, requestCode)
            // This path never starts the activity itself; the intent and request code go to
            // ActivityResultSubscriber, which runs only when the returned Observable is
            // subscribed.
            return subject.doOnSubscribe(subscriber)
        }
    }


}

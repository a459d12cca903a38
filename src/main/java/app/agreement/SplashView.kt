/*
 * Shows a splash screen that first checks for stored consent to the privacy agreement, then sets
 * up crash reporting, the web engine and a pooled web view, and finally counts down before
 * animating itself away. Construction inflates the layout and runs initSdks. That call either
 * shows AgreementDialog and returns, or finishes setup, starts the countdown and calls onInitDone.
 * The countdown state (countdownSeconds, the timer and lockedByDialog) is shared with
 * DialogDismissCallback and the hidden tap handlers through SplashCountdown. When the timer
 * finishes and no dialog holds the lock, an exit animation runs and SplashAnimationListener
 * removes the view from its parent.
 */
package app.agreement

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import app.core.DebugConfig
import app.core.X5InitCallback
import app.dialog.CommonDialog
import app.dialog.ShowEditAction
import app.logging.AppInfoUtils
import app.logging.GlogManager
import app.logging.PrefsHolder
import app.logging.WebViewPool
import app.logging.XsLogger
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import com.ixmeto.offlinemodule.OfflineModuleApp
import com.ixmeto.offlinemodule.internal.utilities.offlineLibraryVersion
import com.ixlelin.stock.android.R
import crash.handler.CrashFlags
import crash.handler.CrashHandler
import crash.handler.CrashLooperTask
import org.json.JSONException
import org.json.JSONObject

/**
 * Splash view that gates on privacy agreement, inits SDKs, and dismissed
 * after a countdown.
 */
@SuppressLint("ViewConstructor")
class SplashView(
    override val activity: Activity,
    private val onInitDone: () -> Unit
) : RelativeLayout(activity), SplashCountdown {

    /**
     * Seconds for the next countdown. onTick lowers it as time passes, so a restart uses whatever
     * remains, and later splashes in the same process start at 1.
     */
    override var countdownSeconds = 3
    private var countDownTimer: CountDownTimer? = null
    /**
     * While true, a finishing timer leaves the splash on screen; the third env tap sets it and
     * DialogDismissCallback clears it.
     */
    override var lockedByDialog = false

    init {
        inflate(activity, R.layout.layout_splash, this)
        initSdks()
        // 多次点击调试环境入口
        var clickCountEnv = 0
        // Each tap restarts a one-second countdown, so the taps must come less than a second apart
        // to reach the third before the splash leaves. The counter lives in the closure and resets
        // to 0 on the third tap, which locks the splash, stops the timer and opens the password
        // dialog.
        findViewById<RelativeLayout>(R.id.rlEnv).setOnClickListener {
            countdownSeconds = 1
            startCountdown()
            clickCountEnv++
            if (clickCountEnv >= 3) {
                clickCountEnv = 0
                lockedByDialog = true
                cancelCountdown()
                val builder = CommonDialog.Builder(activity)
                builder.setTitle("请输入开发人员密码")
                builder.setContent("")
                builder.cancelable = false
                val listener = DialogDismissCallback(this)
                val dialog = builder.dialog
                // Cancel goes through the dismiss callback, which clears the lock and restarts a
                // one-second countdown before dismissing the dialog.
                dialog.cancelView
                    .setOnClickListener { v ->
                        CommonDialog.handleListenerClick(listener, dialog, v)
                    }

                builder.setConfirmListener(PasswordUnlockListener(this))
                app.util.runOnMainThread(ShowEditAction(builder.dialog))
                builder.show()
            }
        }
        // Every third tap on the upload area sends the logs and resets the counter; unlike the env
        // area, it leaves the countdown alone.
        var clickCountUpload = 0
        findViewById<RelativeLayout>(R.id.rlUpload).setOnClickListener {
            clickCountUpload++
            if (clickCountUpload >= 3) {
                clickCountUpload = 0
                GlogManager.uploadLogs(true)
            }
        }
    }

    /**
     * Runs at construction and again when the agreement is accepted; only a run that gets past the
     * agreement gate initializes anything or starts the countdown.
     */
    @SuppressLint("HardwareIds")
    private fun initSdks() {
        // 设置自己的背景
        val bgColor = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            .metaData.get("backgroundColor")?.toString() ?: ""
        // A missing or empty backgroundColor entry falls back to white; a value Color.parseColor
        // cannot read throws and aborts construction.
        val color = bgColor.ifEmpty { "#FFFFFF" }
        setBackgroundColor(Color.parseColor(color))

        // 读取协议配置
        var isOpenAgreement = false // 协议是否已经同意
        // The gate below applies only when both agreement texts are non-empty; if either is
        // missing, init goes ahead without asking.
        var privacyAgreement = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            .metaData.get("privacyAgreement")?.toString() ?: ""
        var serviceAgreement = activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
            .metaData.get("serviceAgreement")?.toString() ?: ""

        // 处理未同意情况
        isOpenAgreement =
            PrefsHolder.sharedPreferences.getBoolean("key_agreement", false)

        // 有协议内容且未同意,显示协议并阻断初始化
        if (!isOpenAgreement && !TextUtils.isEmpty(privacyAgreement)
            && !TextUtils.isEmpty(serviceAgreement)
        ) {
            // Returning here leaves the splash up with no timer. onAgreed reruns this method from
            // the top, and it gets past the gate only once key_agreement reads true.
            val agreementDialog = AgreementDialog(activity)
            agreementDialog.onAgreed = { initSdks() }
            if (!agreementDialog.dialog.isShowing()) {
                app.util.runOnMainThread(DialogShowAction(agreementDialog))
            }
            return
        }

        // 应用可以初始化
        val application = activity.application

        // 初始化 Bugly SDK
        val buglyId = application.packageManager.getApplicationInfo(
            application.packageName,
            PackageManager.GET_META_DATA
        ).metaData.get("buglyId")?.toString() ?: ""
        // An empty buglyId meta-data entry is replaced by the built-in id before init.
        var finalBuglyId: String? = buglyId
        if (TextUtils.isEmpty(buglyId)) {
            // 默认的BuglyId
            finalBuglyId = "YOUR_BUGLY_APP_ID"
        }
        val strategy = CrashReport.UserStrategy(application)
        val deviceId = Settings.Secure.getString(
            DebugConfig.instance.application.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: ""
        val brand = Build.BRAND
        // Brand and model are joined with no separator, e.g. "google" + "Pixel 7" gives
        // "googlePixel 7".
        val deviceModel = brand + Build.MODEL
        // An absent ANDROID_ID becomes empty and is then not set on the strategy.
        if (!TextUtils.isEmpty(deviceId)) {
            strategy.setDeviceID(deviceId)
        }
        if (!TextUtils.isEmpty(deviceModel)) {
            strategy.setDeviceModel(deviceModel)
        }
        CrashReport.initCrashReport(
            application, finalBuglyId, true,
            strategy
        )

        val crashHandler = CrashHandler.getInstance()
        // Both crash paths below end in CrashReporter: the task posted to the main looper, and the
        // default handler, which passes each uncaught throwable with its thread through
        // dispatchUncaught.
        crashHandler.listener = CrashReporter()
        // 不让main looper程序停止，而是抛出异常
        val handler = Handler(Looper.getMainLooper())
        handler.post(CrashLooperTask(crashHandler))
        // 设置 CrashHandler 为应用程序的默认 ExceptionHandler
        Thread.setDefaultUncaughtExceptionHandler { t: Thread, e: Throwable ->
            CrashHandler.dispatchUncaught(crashHandler, t, e)
        }
        val resInfo = JSONObject()
        try {
            resInfo.put("message", "成功")
            resInfo.put("appId", "YOUR_BUGLY_APP_ID")
            resInfo.put("isSuccess", true)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // 初始化 X5 内核
        var disableX5 = application.packageManager.getApplicationInfo(
            application.packageName,
            PackageManager.GET_META_DATA
        ).metaData.get("disableX5")?.toString() ?: ""

        // An absent flag counts as false. toBoolean is true only for "true" in any letter case, so
        // a value like "1" keeps X5 enabled.
        if (TextUtils.isEmpty(disableX5)) {
            disableX5 = "false"
        }

        val debugConfig = DebugConfig.instance
        val disableX5Flag = disableX5.toBoolean()
        DebugConfig.debugEnabled = true
        val context = debugConfig.application
        val myPid = android.os.Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var processName = ""
        // Finds this process's name by matching its pid. If no entry matches, the name stays empty
        // and the main-process block below is skipped, though the countdown still starts.
        for (info in activityManager.runningAppProcesses) {
            if (info.pid == myPid) {
                processName = info.processName
                break
            }
        }
        // 只在主进程中初始化
        if (TextUtils.equals(processName, debugConfig.application.packageName)) {
            XsLogger.logInfo(XsLogger.simpleNameOf(debugConfig) + " init process name:" + processName)
            val initStartTime = System.currentTimeMillis()
            OfflineModuleApp.sync()
            val x5Context = debugConfig.application
            val x5StartTime = System.currentTimeMillis()
            // On API 28 and above, the data directory suffix is this process's name. It is set
            // before X5 init and before the pool creates any WebView.
            // Only the process's first splash sets it: after the pool has made web views, it throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !CrashFlags.initialized) {
                val x5Pid = android.os.Process.myPid()
                val x5ActivityManager =
                    x5Context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                var x5ProcessName = ""
                for (info in x5ActivityManager.runningAppProcesses) {
                    if (info.pid == x5Pid) {
                        x5ProcessName = info.processName
                        break
                    }
                }
                XsLogger.logDebug(XsLogger.simpleNameOf(debugConfig) + " initX5 process name:" + x5ProcessName)
                WebView.setDataDirectorySuffix(x5ProcessName)
            }
            // With X5 allowed, the speedy class loader and dex loader service settings are applied
            // before initX5Environment, whose callback receives the start time; otherwise the
            // system WebView is forced.
            if (!disableX5Flag) {
                QbSdk.unForceSysWebView()
                val settings = HashMap<String, Any>()
                settings["use_speedy_classloader"] = true
                settings["use_dexloader_service"] = true
                QbSdk.initTbsSettings(settings)
                QbSdk.initX5Environment(x5Context, X5InitCallback(x5StartTime))
            } else {
                QbSdk.forceSysWebView()
            }
            val webViewStartTime = System.currentTimeMillis()
            // The pool is prepared only once per process, even across several splashes.
            if (!WebViewPool.initialized) {
                WebViewPool.initialized = true
                WebViewPool.enabled = true
                WebViewPool.prepare(x5Context)
            }
            val webViewEndTime = System.currentTimeMillis()
            XsLogger.logInfo(
                XsLogger.simpleNameOf(debugConfig) + " Init WebView Cast: " + (webViewEndTime - webViewStartTime) + "ms"
            )
            val x5EndTime = System.currentTimeMillis()
            // The X5 figure runs from before X5 init through pool preparation, so it includes the
            // WebView time logged above.
            XsLogger.logInfo(XsLogger.simpleNameOf(debugConfig) + " Init X5 Cast: " + (x5EndTime - x5StartTime) + "ms")
            val initEndTime = System.currentTimeMillis()
            XsLogger.logInfo(XsLogger.simpleNameOf(debugConfig) + " Init Cast: " + (initEndTime - initStartTime) + "ms")
            XsLogger.logInfo(
                "\n============== WebViewContainerInfo ==============\nappVersion:" +
                    AppInfoUtils.getVersionName(debugConfig.application) +
                    ",\nappVersionCode:" + AppInfoUtils.getVersionCode(debugConfig.application) +
                    ",\nappName:" + AppInfoUtils.getAppName(debugConfig.application) +
                    ",\nappId:" + debugConfig.application.packageName +
                    ",\nbrand:" + Build.BRAND +
                    ",\nmodel:" + Build.MODEL +
                    ",\nsystemVersion:" + Build.VERSION.RELEASE +
                    ",\napiVersion:1.1.0,\napiRealVersion:3.2.24,\nofflineVersion:" +
                    offlineLibraryVersion(debugConfig.application) +
                    "\n============== WebViewContainerInfo =============="
            )
        }
        // This is read before the flag is set: the first splash in a process keeps its 3 seconds,
        // and any later one counts down for 1.
        countdownSeconds = if (CrashFlags.initialized) 1 else countdownSeconds
        CrashFlags.initialized = true
        startCountdown()
        // Reached only when the agreement gate was passed, after the countdown has started.
        onInitDone()
    }

    override fun startCountdown() {
        // Stops any running timer first so that two timers never finish the same splash.
        cancelCountdown()
        // Duration is whole seconds times 1000 with one-second ticks, e.g. 3 gives 3000 ms.
        countDownTimer = object : CountDownTimer(countdownSeconds * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division floors the remainder, e.g. 2400 ms left stores 2.
                countdownSeconds = (millisUntilFinished / 1000).toInt()
            }

            override fun onFinish() {
                // When locked, the finish is ignored, and nothing restarts the timer until the
                // dialog's dismiss callback does.
                if (!lockedByDialog) {
                    cancelCountdown()
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.anim_splash)
                    // The listener detaches this view from its parent once the animation ends.
                    animation.setAnimationListener(SplashAnimationListener(this@SplashView))
                    this@SplashView.startAnimation(animation)
                }
            }
        }.start()
    }

    fun cancelCountdown() {
        countDownTimer?.cancel()
        // Clearing the reference makes a second call a no-op.
        countDownTimer = null
    }
}

/*
 * Shows the splash screen, holds startup until the privacy agreement is accepted, runs one-time
 * setup for the main process, then counts down and opens the "main" mini program page. initData is
 * the entry point. If the manifest meta-data has both agreement values and no acceptance is
 * stored, it shows AgreementDialog and returns, and agreeing calls initData again. Otherwise it
 * starts crash reporting and, once per main process, sets up the lifecycle tracker, the X5 web
 * engine and PrefsHolder, then starts a CountDownTimer whose onFinish calls navigateToMain. Logo
 * taps shorten or stop that timer, and lockedByDialog turns navigateToMain into a no-op.
 */
package com.ixlelin.template.activity

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout

import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebView
import com.ixmeto.webview.activity.MiniProgramActivity
import com.ixlelin.stock.android.R

import app.agreement.AgreementDialog
import app.agreement.DialogDismissCallback
import app.agreement.DialogShowAction
import app.agreement.PasswordUnlockListener
import app.agreement.SplashCountdown
import app.base.BaseActivity
import app.core.ActivityLifecycleTracker as LifecycleListener
import app.core.X5InitCallback
import app.dialog.CommonDialog
import app.dialog.ShowEditAction
import app.logging.ActivityLifecycleTracker
import app.logging.PrefsHolder
import app.mode.NetworkMode
import app.util.runOnMainThread
import crash.handler.CrashFlags
import ui.binding.ActivitySplashBinding
import app.logging.XsLogger
import app.core.WebInitializer

import java.io.File
import java.util.HashMap

/**
 * Because the class overrides the SplashCountdown members activity, lockedByDialog,
 * countdownSeconds and startCountdown, code holding it as a SplashCountdown can read and change
 * the countdown and the lock.
 */
class SplashActivity : BaseActivity(), SplashCountdown {
    companion object {
        /**
         * Every tap shortens the countdown to 1 second and restarts it. The third tap resets the
         * count, cancels the timer and sets lockedByDialog, which blocks navigateToMain while the
         * password dialog is up.
         */
        fun onLogoClicked(activity: SplashActivity, view: View) {
            // This is set before the restart, so the new timer runs for 1 second. startCountDown
            // cancels the old timer first, so repeated taps never leave two timers running.
            activity.countdownSeconds = 1
            activity.startCountDown()
            activity.clickCount++
            if (activity.clickCount >= 3) {
                activity.clickCount = 0
                activity.lockedByDialog = true
                // The third tap has just restarted the timer, so it is cancelled again here and no
                // timer runs while the dialog is up.
                activity.cancelCountDown()
                val builder = CommonDialog.Builder(activity)
                builder.setTitle("请输入开发人员密码")
                builder.setContent("")
                // The dialog is not cancelable, so it closes only through the confirm listener or
                // the cancel view wired below.
                builder.cancelable = false
                val listener = PasswordUnlockListener(activity)
                val dialog = builder.dialog
                builder.setConfirmListener(listener)
                dialog.cancelView.setOnClickListener { v -> CommonDialog.handleListenerClick(DialogDismissCallback(activity), dialog, v) }
                runOnMainThread(ShowEditAction(builder.dialog))
                builder.show()
            }
        }

        fun navigateToMain(activity: SplashActivity) {
            // This guard stops a second call after finish() from navigating again. It also stops a
            // timer that fires while the password dialog holds the lock from leaving the splash.
            if (activity.isFinishing || activity.lockedByDialog) return
            activity.cancelCountDown()
            // navigate may return null. subscribe runs only when it returns a value, and the
            // activity finishes in both cases.
            val intent = MiniProgramActivity.navigate(
                activity, "main", offlineMode = NetworkMode.OFFLINE, backToDesk = true
            )
            intent?.subscribe()
            activity.finish()
        }
    }

    /**
     * The layout is inflated once, on first access from createContentView. A layout without rlEnv
     * fails at once with a NullPointerException.
     */
    val binding by lazy {
        val view = layoutInflater.inflate(R.layout.activity_splash, null, false)
        val rlEnv = view.findViewById<RelativeLayout>(R.id.rlEnv)
            ?: throw NullPointerException("Missing required view with ID: " + "rlEnv")
        ActivitySplashBinding(view as RelativeLayout, rlEnv)
    }
    override val activity get() = this
    var clickCount = 0
    override var lockedByDialog = false
    /**
     * This holds the seconds the next startCountDown will run. onTick overwrites it with the whole
     * seconds left, so a restart resumes from the remaining time.
     */
    override var countdownSeconds = 3
    var countDownTimer: CountDownTimer? = null

    override fun startCountdown() = startCountDown()

    fun startCountDown() {
        cancelCountDown()
        // Example: countdownSeconds 3 gives a 3000 ms timer with 1000 ms ticks, and onFinish fires
        // after about 3 s. A value of 0 gives a 0 ms timer that finishes at once.
        countDownTimer = object : CountDownTimer((countdownSeconds * 1000).toLong(), 1000) {
            override fun onFinish() {
                navigateToMain(this@SplashActivity)
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 2999 ms left stores 2.
                countdownSeconds = (millisUntilFinished / 1000).toInt()
            }
        }.start()
    }

    fun cancelCountDown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling drops pending timer callbacks, which hold a reference to this activity.
        cancelCountDown()
    }


    override fun createContentView(): View {
        return binding.root
    }

    /**
     * initData can run more than once for the same activity, because the agreement dialog's
     * onAgreed calls it again from the top.
     */
    override fun initData() {
        val appInfo =
            packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
        val metaData = appInfo.metaData
        var currentProcessName = ""
        // Both agreement values come from the application meta-data, with "" as the default. If
        // either is missing or empty, the agreement gate is skipped.
        val privacyAgreement = metaData.getString("privacyAgreement", "")
        val serviceAgreement = packageManager.getApplicationInfo(
            packageName,
            PackageManager.GET_META_DATA
        ).metaData.getString("serviceAgreement", "")

        // The dialog appears only when the stored key_agreement flag is false and both agreement
        // strings are non-empty.
        if (!PrefsHolder.sharedPreferences.getBoolean("key_agreement", false) && (!TextUtils.isEmpty(privacyAgreement) && !TextUtils.isEmpty(
                serviceAgreement
            ))
        ) {
            //弹框显示隐私政策
            val dialog = AgreementDialog(this)
            dialog.onAgreed = {
                initData()
            }
            if (!dialog.dialog.isShowing) {
                runOnMainThread(DialogShowAction(dialog))
            }
            // Until the user agrees, no crash reporting, setup or countdown runs.
            return
        }

        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true)
        val application = application
        val myPid = android.os.Process.myPid()
        val activityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The process name is found by matching this pid in runningAppProcesses. If no entry
        // matches, the name stays empty and the main-process block is skipped.
        for (appProcess in activityManager.runningAppProcesses) {
            if (appProcess.pid == myPid) {
                currentProcessName = appProcess.processName
                break
            }
        }
        // 仅在主进程中初始化, once per process: a splash shown again finds it done
        if (TextUtils.equals(currentProcessName, application.packageName) && !CrashFlags.initialized) {
            XsLogger.logInfo("${WebInitializer.TAG} init process name:$currentProcessName")
            val initStartTime = System.currentTimeMillis()
            val lifecycleManager = ActivityLifecycleTracker.InstanceHolder.instance
            lifecycleManager.listeners.add(LifecycleListener())
            // A listener is added on each pass through this block, but registered ensures the
            // callbacks are registered with the Application only once.
            if (!lifecycleManager.registered) {
                application.registerActivityLifecycleCallbacks(lifecycleManager.lifecycleCallbacks)
                lifecycleManager.registered = true
            }
            //初始化X5
            val x5StartTime = System.currentTimeMillis()
            // Application.getProcessName exists only from API 28, so the data directory suffix is
            // set to the process name only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName = Application.getProcessName()
                XsLogger.logDebug("${WebInitializer.TAG} initX5 processName:$processName")
                WebView.setDataDirectorySuffix(processName)
            }
            val map = HashMap<String, Any>()
            map["use_speedy_classloader"] = true
            map["use_dexloader_service"] = true
            // The TBS settings are applied before initX5Environment is called.
            QbSdk.initTbsSettings(map)
            QbSdk.initX5Environment(application, X5InitCallback(x5StartTime))
            XsLogger.logInfo("${WebInitializer.TAG} disableX5:false")
            val filesPath = application.filesDir.path
            // dataDir is the parent of filesDir. For example, /data/user/0/pkg/files gives
            // /data/user/0/pkg, which both debug.conf paths below are built on.
            val dataDir = filesPath.substring(0, application.filesDir.path.lastIndexOf("/"))
            WebInitializer.updateDebugConf(File("$dataDir/app_tbs/core_private/debug.conf"), false)
            WebInitializer.updateDebugConf(File("$dataDir/app_tbs_64/core_private/debug.conf"), false)
            val x5EndTime = System.currentTimeMillis()
            XsLogger.logInfo("${WebInitializer.TAG} Init X5 Cast: ${x5EndTime - x5StartTime}ms")
            val spStartTime = System.currentTimeMillis()
            val sharedPreferences = application.getSharedPreferences("xs_shared_preference", Context.MODE_PRIVATE)
            // PrefsHolder is bound here, and only in the main process.
            PrefsHolder.sharedPreferences = sharedPreferences
            PrefsHolder.editor = sharedPreferences.edit()
            val spEndTime = System.currentTimeMillis()
            XsLogger.logInfo("${WebInitializer.TAG} Init SpUtil Cast: ${spEndTime - spStartTime}ms")
            val initEndTime = System.currentTimeMillis()
            XsLogger.logInfo("${WebInitializer.TAG} Init Cast: ${initEndTime - initStartTime}ms")
        }
        // A later run in the same process finds the flag already set and waits only 1 second. The
        // flag is set after this check, so the first run keeps the full 3 seconds.
        if (CrashFlags.initialized) {
            countdownSeconds = 1
        }
        CrashFlags.initialized = true
        // Every path that reaches this line starts exactly one timer, because startCountDown
        // cancels any earlier one.
        startCountDown()
    }

    override fun initListener() {
        // Taps on rlEnv act as the logo taps that shorten the countdown and, on every third tap,
        // open the password dialog.
        binding.rlEnv.setOnClickListener { v: View -> onLogoClicked(this, v) }
    }

    override fun initView() {}

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}
}

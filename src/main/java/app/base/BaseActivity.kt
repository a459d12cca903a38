/*
 * Sets up each screen in onCreate: it applies an optional orientation and brightness, plays the
 * open transition, and styles the status and navigation bars. It then sets the content view and
 * runs initData, initView and initListener in that order. Subclasses supply the content view and
 * the three init steps, and may override the orientation and bar style hooks. Each step is timed
 * and logged through XsLogger, and finish plays a matching close transition.
 */
package app.base

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ixlelin.stock.android.R.anim as AnimIds
import app.logging.XsLogger
import app.ui.defaults.UnsetDefaults
import com.gyf.immersionbar.ImmersionBar

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Set when the instance is built, so the Start and End timings in onCreate include the time
     * before onCreate ran.
     */
    var startTime: Long = System.currentTimeMillis()
    abstract fun initData()
    abstract fun initView()
    abstract fun initListener()
    abstract fun createContentView(): View
    open fun onResumeHook() {}

    open fun onPauseHook() {}

    /**
     * 状态栏是否为沉浸式
     */
    open fun isFullScreenStatusBar() :Boolean{
        return true;
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish, so the leaving screen slides out to the right while the one
        // below slides back in from the left, the reverse of the pair played in onCreate.
        overridePendingTransition(AnimIds.anim_left_in_half, AnimIds.anim_right_out)
    }

    open fun getScreenOrientation() : Int?{
        // Null leaves the orientation untouched; any other value is applied in onCreate before
        // super.onCreate.
        return null;
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val screenOrientation = getScreenOrientation()
        if (screenOrientation != null) {
            requestedOrientation = screenOrientation
        }

        overridePendingTransition(AnimIds.anim_right_in, AnimIds.anim_left_out_half)

        // A value of -1 leaves the window brightness alone; any other value is written to this
        // window's attributes.
        if (UnsetDefaults.unsetFloat != -1f){
            val layoutParams = window.attributes
            layoutParams.screenBrightness = UnsetDefaults.unsetFloat
            window.attributes = layoutParams
        }


        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onCreate Start Cast:${System.currentTimeMillis() - startTime}")
        var current = System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onCreate Super Cast:${System.currentTimeMillis() - current}")
        current = System.currentTimeMillis()
        // True gives the immersive style with a white navigation bar and dark icons; false paints
        // both bars white and fits the content to the system windows so it stays clear of the
        // bars.
        if (isFullScreenStatusBar()){
            // 设置沉浸式状态栏
            val statusBarKits = ImmersionBar.with(this,false)
            statusBarKits.navigationBarColor(android.R.color.white)
            statusBarKits.navigationBarDarkIcon(true, 0.2f)
            statusBarKits.statusBarDarkFont(true, 0.2f)
            statusBarKits.init()
        }else{
            val statusBarKits = ImmersionBar.with(this,false)
            val parseColor = Color.parseColor("#FFFFFF")
            statusBarKits.statusBarColorInt(parseColor)
            statusBarKits.navigationBarColorInt(parseColor)
            statusBarKits.navigationBarDarkIcon(true, 0.2f)
            statusBarKits.statusBarDarkFont(true, 0.2f)
            statusBarKits.fitsSystemWindows(true)
            statusBarKits.init()
        }

        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onCreate ConfigStatusBar Cast:${System.currentTimeMillis() - current}")

        current = System.currentTimeMillis()
        // The content view is set before the init steps, so initView can look up views in it.
        setContentView(createContentView())
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onCreate setContentView Cast:${System.currentTimeMillis() - current}")

        current = System.currentTimeMillis()
        initData()
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onCreate InitData Cast:${System.currentTimeMillis() - current}")

        current = System.currentTimeMillis()
        initView()
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onCreate InitView Cast:${System.currentTimeMillis() - current}")

        current = System.currentTimeMillis()
        initListener()
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onCreate InitListener Cast:${System.currentTimeMillis() - current}")

        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} onCreate End Cast:${System.currentTimeMillis() - startTime}")
    }


}

/*
 * Listens to activity lifecycle events and acts only on BaseActivity instances. Creation adds the
 * activity to DebugConfig.activityStack and destruction removes it. Moving to background or
 * foreground calls its onPauseHook or onResumeHook.
 */
package app.core

import android.app.Activity
import app.base.BaseActivity
import app.logging.ActivityLifecycleTracker.ActivityLifecycleListener

class ActivityLifecycleTracker : ActivityLifecycleListener {
    override fun onCreate(activity: Activity) {
        if (activity is BaseActivity) {
            DebugConfig.activityStack.add(activity)
        }
    }

    override fun onDestroy(activity: Activity) {
        if (activity is BaseActivity) {
            if (DebugConfig.activityStack.contains(activity)) {
                DebugConfig.activityStack.remove(activity)
            }
        }
    }

    override fun onResume(activity: Activity) {
    }

    override fun onPause(activity: Activity) {
    }

    /**
     * The activity hooks follow background and foreground events, not onPause and onResume, which
     * do nothing here.
     */
    override fun onBackground(activity: Activity) {
        if (activity is BaseActivity) {
            activity.onPauseHook()
        }
    }

    override fun onForeground(activity: Activity) {
        if (activity is BaseActivity) {
            activity.onResumeHook()
        }
    }
}

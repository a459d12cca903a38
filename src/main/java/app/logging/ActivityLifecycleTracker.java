/*
 * Singleton that sends Android activity lifecycle callbacks out to a list of listeners and turns a
 * count of started activities into app foreground and background events. The lifecycleCallbacks
 * object only has an effect once the caller registers it with the Application. Each system
 * callback loops over the listeners in list order. Saving instance state is not sent on.
 */
package app.logging;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ActivityLifecycleTracker {
    /**
     * The list is public and mutable; adding or removing a listener from inside one of these loops
     * makes the for-each throw ConcurrentModificationException.
     */
    public List<ActivityLifecycleListener> listeners = new ArrayList<>();
    public boolean registered = false;

    //需要提供的生命周期回调
    public interface ActivityLifecycleListener {
        void onCreate(Activity activity);

        void onResume(Activity activity);

        void onDestroy(Activity activity);

        void onPause(Activity activity);

        void onForeground(Activity activity);

        void onBackground(Activity activity);
    }

    //系统回调
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // Number of activities between onStart and onStop; listeners hear only the moves from 0 to
        // 1 and from 1 to 0.
        public int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onCreate(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Example: starting a second activity raises the count from 1 to 2, so no second
            // foreground event fires.
            if (++this.startedCount == 1) {
                for (ActivityLifecycleListener listener : listeners) {
                    listener.onForeground(activity);
                }

                //切换到前台
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onPause(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Going from activity A to B starts B before A stops, so the count stays above zero
            // and no background event fires in between.
            if (--this.startedCount == 0) {
                for (ActivityLifecycleListener listener : listeners) {
                    listener.onBackground(activity);
                }
                //切换到后台
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            //不回调
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            for (ActivityLifecycleListener listener : listeners) {
                listener.onDestroy(activity);
            }
        }
    };

    private ActivityLifecycleTracker() {
    }

    //静态内部类单例
    public static class InstanceHolder {
        /**
         * Built when InstanceHolder is first touched; JVM class initialization creates it once.
         */
        public static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();
    }

}

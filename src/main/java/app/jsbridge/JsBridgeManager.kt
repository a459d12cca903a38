/*
 * Keeps one lazily created shared manager that holds a list of JS message handlers and a list of
 * activity lifecycle monitors. Callers add to the public lists directly. The two lookups always
 * return the most recently added entry, or null when the list is empty.
 */
package app.jsbridge

import android.content.Intent
import app.logging.XsLogger
import com.tencent.smtt.sdk.WebView

class JsBridgeManager {
    interface JsCallback

    var jsHandlers = mutableListOf<JsHandler>()
    var activityMonitors = mutableListOf<ActivityMonitor>()

    companion object {
        // SYNCHRONIZED means that if several threads reach this first, they all still get one
        // instance.
        val instance: JsBridgeManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            JsBridgeManager()
        }
    }

    abstract class JsHandler {
        abstract fun handle(message: JsMessage, webView: WebView?, callback: JsCallback)
    }

    abstract class ActivityMonitor {
        abstract fun onStart()

        abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

        abstract fun onResume()
        abstract fun onPause()
        abstract fun onStop()
        abstract fun onDestroy()
    }

    /**
     * Only the last handler is returned; earlier entries stay in the list but this lookup ignores
     * them.
     */
    fun getJsHandler(): JsHandler? {
        if (jsHandlers.isEmpty()) return null
        return jsHandlers.last()
    }

    /**
     * Unlike getJsHandler, an empty list also logs an error that asks for a monitor to be added
     * first.
     */
    val activityMonitor: ActivityMonitor? get() {
        if (activityMonitors.isEmpty()) {
            XsLogger.logError("activityMonitorList为空，请先调用addActivityMonitor")
            return null
        }
        return activityMonitors.last()
    }

}

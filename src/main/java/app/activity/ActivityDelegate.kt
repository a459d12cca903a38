package app.activity

import app.webview.OfflineWebContainer
import androidx.appcompat.app.AppCompatActivity as g_2

abstract class ActivityDelegate(val activity: g_2) {
    var enabled: Boolean = true
    var webHelper: OfflineWebContainer? = null

    /**
     * By default this asks the attached web container, if any, to reload with a delay.
     */
    open fun release() {
        webHelper?.reloadWithDelay()
    }
}

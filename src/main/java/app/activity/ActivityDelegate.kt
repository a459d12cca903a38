/*
 * Wraps an activity with an enabled flag and an optional web container; release() asks that
 * container to reload after a delay.
 */
package app.activity

import app.webview.OfflineWebContainer
import androidx.appcompat.app.AppCompatActivity

abstract class ActivityDelegate(val activity: AppCompatActivity) {
    var enabled: Boolean = true
    var webHelper: OfflineWebContainer? = null

    open fun release() {
        webHelper?.reloadWithDelay()
    }
}

/*
 * Base layout for debug panels that can be scrolled to either end and cleared.
 */
package app.debug.panel

import android.content.Context
import android.widget.LinearLayout

abstract class DebugPanel(context: Context) : LinearLayout(context) {

    abstract fun scrollToBottom()

    abstract fun clear()

    abstract fun scrollToTop()
}

package app.webview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ixmeto.library.view.XsToolBar

/**
 * Adds the native title bar that the container lays over the top of the page.
 */
open class ToolbarWebView(context: Context, attrs: AttributeSet?) : DebugWebView(context, attrs) {

    val xsToolbar: XsToolBar by lazy {
        XsToolBar(context).apply {
            visibility = View.GONE
            setOnClickBackListener { findActivity()?.onBackPressed() }
        }
    }

    /** Whether the page shows the title bar; it appears once loading ends. */
    var showToolbar = false

    fun revealToolbar() {
        xsToolbar.visibility = if (showToolbar) View.VISIBLE else View.GONE
    }

    fun setToolbarTitle(title: String) {
        xsToolbar.setTitle(title)
    }
}

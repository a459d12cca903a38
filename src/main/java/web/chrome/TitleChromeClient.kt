package web.chrome

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.ixlelin.template.activity.NativeWebActivity

/**
 * WebChromeClient that syncs the web page title into the activity binding.
 */
class TitleChromeClient(private val activity: NativeWebActivity) : WebChromeClient() {

    override fun onReceivedTitle(view: WebView, title: String?) {
        super.onReceivedTitle(view, title)
        // A null title is shown as an empty string.
        NativeWebActivity.bindingOf(activity).xsToolbar.setTitle(title ?: "")
    }
}

/*
 * Lists a web view plugin's name and the hooks it receives: preparation, attach, resume, page
 * load, activity results, pause and detach.
 */
package app.web

import android.content.Intent

interface PluginLifecycle {
    val pluginName: String?
    fun onPrepare(api: PluginHost)
    fun attach(api: PluginHost)
    fun onResume()
    fun onPageLoad(url: String)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    fun onPause()
    fun onDetach(api: PluginHost)
}

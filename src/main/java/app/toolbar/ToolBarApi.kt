/*
 * Exposes a plugin named XSToolBarApi whose JavaScript-callable method shows, hides and styles the
 * web view's toolbar inside a mini program container. The work runs on the main thread, and the
 * call fails at once when the host activity is not a MiniProgramActivity.
 */
package app.toolbar

import android.view.View
import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.web.BasePlugin
import com.ixmeto.library.activity.MiniProgramActivity
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import app.callback.fail
import app.callback.success
import com.gyf.immersionbar.ImmersionBar
import app.util.runOnMainThread

class ToolBarApi: BasePlugin() {


    override val pluginName = "XSToolBarApi"

    /**
     * 显示或隐藏标题栏
     */
    @JavascriptInterface
    fun showToolBar(paramObj: JsonObject, callBack: ResultCallback<BaseResult<Unit>>){
        runOnMainThread {
            if(activity !is MiniProgramActivity){
                callBack.fail("调用失败，当前不是小程序容器")
                return@runOnMainThread
            }
            // The defaults are: shown, an empty title, a white background, and a title color
            // chosen from how light the background is.
            val show = paramObj.get("show")?.asBoolean ?: true
            val titleText = paramObj.get("title")?.asString?:""
            val toolbarColor = paramObj.get("backgroundColor")?.asString?:"#FFFFFF"
            val titleColor = paramObj.get("titleColor")?.asString?:""
            // The showToolbar flag is set before the view changes, for both hiding and showing.
            webView.showToolbar= show
            if(!show){
                //隐藏
                webView.xsToolbar.visibility = View.GONE
            }else{
                //显示
                webView.revealToolbar()
                webView.xsToolbar.setToolbarColor(toolbarColor)
                // On a light background the title defaults to black and the status bar gets dark
                // icons. On a dark background the title defaults to white and the icons stay
                // light.
                if(webView.xsToolbar.isLightColor(toolbarColor)){
                    webView.xsToolbar.setTitleColor(if(titleColor.isNullOrEmpty()) "#000000" else titleColor)
                    webView.findActivity()?.let{ ImmersionBar.with(it,false).apply { statusBarDarkFont(true,0.2f); init() } }
                }else{
                    webView.xsToolbar.setTitleColor(if(titleColor.isNullOrEmpty()) "#FFFFFF" else titleColor)
                    webView.findActivity()?.let{ ImmersionBar.with(it,false).apply { statusBarDarkFont(false,0.2f); init() } }
                }
                webView.setToolbarTitle(titleText)
            }
            // Success is reported only after the view has been updated, for hide and show alike.
            callBack.success(Unit)
        }
    }


}

/*
 * Builds a WeChat SendMessageToWX request from a prepared media message and a scene code from
 * shareHelper.sceneCode, then sends it through WxApiHolder.wxApi and reports the outcome to the
 * callback. As a Function0 it can be handed to runOnMainThread, which is how WxFileShareCallback
 * runs it once the thumbnail is ready.
 */
package app.share2

import app.callback.ResultCallback
import app.callback.fail
import app.callback.success
import app.dialog.LoadingDialog
import app.wxapi.holder.WxApiHolder
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult

class SendWxMessageTask(private val message: WXMediaMessage,
                        private val shareHelper: XSWxApi,
                        private val scene: String?,
                        private val dialog: LoadingDialog,
                        private val callback: ResultCallback<BaseResult<Unit>>
): Function0<Unit> {

    override fun invoke() {
        val req = SendMessageToWX.Req().apply {
            this.message = this@SendWxMessageTask.message
            this.scene = shareHelper.sceneCode(this@SendWxMessageTask.scene)
        }
        // The loading dialog is closed before the send, so it is gone whichever of the three
        // outcomes below follows.
        dialog.dismiss()
        val sent = WxApiHolder.wxApi?.sendReq(req)
        // A null result means WxApiHolder.wxApi is absent. It gets its own message so it can be
        // told apart from a refused send.
        if(sent==null){
            callback.fail("ShareUtils.wxApi?.sendReq(req) == null")
        }else if(sent){
            callback.success(Unit)
        }else{
            callback.fail("失败")
        }
    }
}

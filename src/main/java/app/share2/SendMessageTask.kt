/*
 * Runs on the main thread after the thumbnail step. It closes the loading dialog, sends the
 * message through the shared WeChat API with the scene code mapped from sceneName, and reports the
 * outcome to callback.
 */
package app.share2

import app.callback.ResultCallback
import app.dialog.LoadingDialog
import app.wxapi.holder.WxApiHolder
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult
import app.util.CallbackHelper

class SendMessageTask(
    private val dialog: LoadingDialog,
    private val message: WXMediaMessage,
    private val sceneMapper: XSWxApi,
    private val sceneName: String,
    private val callback: ResultCallback<BaseResult<Unit>>
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        val req = SendMessageToWX.Req()
        req.message = message
        req.scene = sceneMapper.sceneCode(sceneName)
        val success = WxApiHolder.api?.sendReq(req)
        // A null api counts as failure, so an unset WxApiHolder.api yields code -1.
        if (success == true) {

            CallbackHelper.sendResult(msg = "成功", flag = "success", result = Unit, code = 0, callback = callback)
        } else {
            CallbackHelper.sendResult(msg = "失败", flag = "fail", result = null, code = -1, callback = callback)
        }
    }
}

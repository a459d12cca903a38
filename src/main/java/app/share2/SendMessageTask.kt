package app.share2

import app.callback.ResultCallback
import app.dialog.LoadingDialog
import app.wxapi.holder.WxApiHolder
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult
import app.support.CallbackHelper

/**
 * Runs on the main thread via runOnMain. It dismisses the loading dialog before sending, so the
 * dialog closes whatever the result.
 */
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
        // The scene code comes from sceneName through XSWxApi.sceneCode.
        req.scene = sceneMapper.sceneCode(sceneName)
        // A null api is reported as failure.
        val success = WxApiHolder.api?.sendReq(req)
        if (success == true) {

            CallbackHelper.report(
                "success", "flag",
                "成功", "msg",
                Unit, "success",
                0, "成功",
                callback
            )
        } else {
            CallbackHelper.report(
                "失败", "msg",
                "fail", "flag",
                null, "fail",
                -1, "失败",
                callback
            )
        }
    }
}

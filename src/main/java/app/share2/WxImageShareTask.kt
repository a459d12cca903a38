/*
 * Shares one image to WeChat. The image is loaded from thumbUrl when it is set, and otherwise
 * decoded from the base64 thumbData. When WeChat's supported API is at or above 0x27000D00 and the
 * device runs Android N or later, the bitmap goes to shareImage on an IO coroutine. Otherwise a
 * WXImageObject message with a 150x150 PNG thumbnail is built and sent here directly. A bitmap
 * that fails to load ends in a failed callback, and in every branch the dialog is dismissed before
 * invoke returns.
 */
package app.share2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import app.util.CallbackHelper
import app.callback.ResultCallback
import app.callback.fail
import app.callback.success
import app.core.DebugConfig
import app.dialog.LoadingDialog
import app.wxapi.holder.WxApiHolder
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.net.URL

class WxImageShareTask(
    private val shareHelper: XSWxApi,
    private val scene: String?,
    private val thumbUrl: String?,
    private val thumbData: String,
    private val callback: ResultCallback<BaseResult<Unit>>,
    private val dialog: LoadingDialog
): Function0<Unit> {
    override fun invoke()  {
        // 判断当前版本是否支持该项功能
        val wxSdkVersion = WxApiHolder.wxApi?.wxAppSupportAPI?:0
        val wxSupportsFileProvider = wxSdkVersion >= 0x27000D00
        val atLeastNougat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        // This local scene shadows the constructor's String scene with the code from sceneCode;
        // everything below uses the code.
        val scene = shareHelper.sceneCode(scene)
        val thumbBmp: Bitmap? = when {
            // Despite its name, thumbBmp holds the full image that is shared, not only its
            // thumbnail.
            thumbUrl.isNullOrEmpty() -> {
                // base64
                try {
                    val byte = Base64.decode(thumbData, Base64.DEFAULT)
                    BitmapFactory.decodeByteArray(byte,0,byte.size)
                }catch (e: Exception){
                    e.printStackTrace()
                    CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                    null
                }
            }
            else -> {
                // url
                try {
                    // openStream does a blocking network read on whatever thread invoke runs on.
                    val input = URL(thumbUrl).openStream()
                    input.use { BitmapFactory.decodeStream(it) }
                }catch (e: Exception){
                    e.printStackTrace()
                    CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                    null
                }
            }
        }
        // 如果支持7.0以上 就在协程中分享
        if(wxSupportsFileProvider && atLeastNougat){
            if(thumbBmp==null){
                callback.fail("失败")
                dialog.dismiss()
                return
            }else{
                // invoke does not wait for the coroutine: it goes on to the final dismiss while
                // shareImage may still be running.
                CoroutineScope(Dispatchers.IO).launch {
                    shareImage(shareHelper, thumbBmp, callback, scene)
                }
            }
        }else{
            if(thumbBmp==null){
                callback.fail("失败")
            }else{
                val imgObj = WXImageObject(thumbBmp)
                // The scaled copy is taken before thumbBmp is recycled, because a recycled bitmap
                // can no longer be read.
                val scaledBitmap = Bitmap.createScaledBitmap(thumbBmp, 150,150, true)
                // 内存回收
                thumbBmp.recycle()
                val msg = WXMediaMessage().apply {
                    this.mediaObject = imgObj
                }
                val baos = ByteArrayOutputStream()
                // If PNG compression throws, the message is sent without a thumbnail.
                msg.thumbData = try {
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    scaledBitmap.recycle()
                    baos.toByteArray()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }finally {
                    baos.close()
                }
                val req = SendMessageToWX.Req()
                req.message = msg
                req.scene = scene
                // A null wxApi and a refused send both count as failure here, and both report the
                // same message.
                if(WxApiHolder.wxApi?.sendReq(req)==true){
                    callback.success(Unit)
                }else{
                    callback.fail("失败")
                }
            }
        }
        // dismiss保证在不同版本中都最后关闭dialog
        dialog.dismiss()
    }
}

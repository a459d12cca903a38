/*
 * Shares a bitmap to WeChat as an image message. WxFileUtils.saveBitmap first writes the bitmap to
 * disk. Inside its callback the file is exposed as a content URI, a 150 by 150 PNG thumbnail is
 * built, and the request is sent with the given scene code. callback gets code 0 only when sendReq
 * returns true, and -1 when saving fails, sendReq returns false or no api is set. The passed
 * bitmap is recycled, so callers must not reuse it.
 */
package app.share2

import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import app.callback.ResultCallback
import app.wxapi.holder.WxApiHolder
import app.wxapi.holder.WxFileUtils
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult
import app.util.CallbackHelper
import java.io.ByteArrayOutputStream
import java.io.File

suspend fun shareImage(
    xsWx: XSWxApi, // 微信api
    bitmap: Bitmap, // 图片资源 源数据
    callback: ResultCallback<BaseResult<Unit>>, // 数据回调
    sceneCode: Int // 分享场景code
) {
    // 保存到微信共享内存区
    WxFileUtils.saveBitmap(xsWx.activity, bitmap) { saveResult: Boolean, file: File? ->
        var filePath: String? = null
        if (saveResult && file != null) {
            // 获取文件路径
            xsWx.activity.apply {
                if (file.exists()) {
                    // getUriForFile needs a FileProvider registered under this authority, or it
                    // throws.
                    FileProvider.getUriForFile(
                        this,
                        "${this.packageName}.wechatShare",
                        file
                    ).also {
                        // This grant lets the WeChat package read the content URI.
                        grantUriPermission(
                            "com.tencent.mm",
                            it,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                        filePath = it.toString()
                    }
                }
            }
            // 分享的资源对象
            val obj = WXImageObject()
            // If the file no longer exists, filePath stays null and the request is still sent.
            obj.imagePath = filePath
            // 分享消息
            val msg = WXMediaMessage(obj)
            // 将原bitmap 调整到  150,150的尺寸缩略图
            bitmap.apply {
                val thumbBmp = Bitmap.createScaledBitmap(this, 150, 150, true)
                // Recycling happens only after saveBitmap has already written the full image and
                // the scaled copy exists.
                recycle()
                val baos = ByteArrayOutputStream()
                val bs = try {
                    thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    thumbBmp.recycle()
                    baos.toByteArray()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                } finally {
                    baos.close()
                }
                msg.thumbData = bs
            }

            val req = SendMessageToWX.Req()
            req.message = msg
            req.scene = sceneCode
            val success = WxApiHolder.api?.sendReq(req)
            if (success == true) {
                CallbackHelper.sendResult(msg = "成功", flag = "success", result = Unit, code = 0, callback = callback)
            } else {
                CallbackHelper.sendResult(msg = "失败", flag = "fail", result = null, code = -1, callback = callback)
            }
        } else {
            CallbackHelper.sendResult(msg = "失败", flag = "fail", result = null, code = -1, callback = callback)
        }
    }
}

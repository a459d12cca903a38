/*
 * Builds a JPEG thumbnail for a WeChat media message, stores it in message.thumbData, then posts a
 * SendMessageTask to the main thread. A non-empty url wins, and base64Data is decoded only when
 * url is null or empty. invoke does blocking network reads for a URL and hands control to the main
 * thread only at its end.
 */
package app.share2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.callback.ResultCallback
import app.core.DebugConfig
import app.dialog.LoadingDialog
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult
import app.util.CallbackHelper
import app.util.runOnMainThread as runOnMain
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL

class LoadThumbTask(
    private val url: String?,
    private val base64Data: String?,
    private val message: WXMediaMessage,
    private val compressor: XSWxApi,
    private val dialog: LoadingDialog,
    private val sceneName: String,
    private val callback: ResultCallback<BaseResult<Unit>>
) : () -> Unit {
    override fun invoke() {
        // Either branch logs any decode or I/O error and yields null, so a bad source only drops
        // the thumbnail.
        val bitmap = if (url.isNullOrEmpty()) {
            try {
                val bytes = Base64.decode(base64Data, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) {
                e.printStackTrace()
                val application = DebugConfig.application
                val errorMsg = e.message ?: ""
                CallbackHelper.logError(application, errorMsg)
                null
            }
        } else {
            try {
                val input: InputStream = URL(url).openStream()
                input.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                val application = DebugConfig.application
                val errorMsg = e.message ?: ""
                CallbackHelper.logError(application, errorMsg)
                null
            }
        }
        if (bitmap != null) {
            // The thumbnail is scaled to a fixed 500 by 400 whatever the source's aspect ratio.
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 500, 400, true)
            val baos = ByteArrayOutputStream()
            var options = 100
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos) //质量压缩方法
            while (baos.toByteArray().size > 128 * 1024L) { //循环判断如果压缩后图片是否小于128kb,大于继续压缩
                baos.reset() //重置baos即清空baos
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos) //这里压缩options%，把压缩后的数据存放到baos中
                options -= 10 //每次都减少10
            }
            val bytes = baos.toByteArray()
            message.thumbData = bytes
            // Only the scaled copy is recycled here; thumbData already holds its bytes.
            scaledBitmap.recycle()
        }
        // This runs whether or not a thumbnail was made, so the share still goes out without
        // thumbData.
        runOnMain(
            SendMessageTask(
                dialog,
                message,
                compressor,
                sceneName,
                callback
            )
        )
    }

}

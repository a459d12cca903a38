/*
 * Finishes a WeChat file share once a download has ended, with the loading dialog showing progress
 * until then. On success it points fileObject at the saved file, either as a FileProvider content
 * URI granted to the WeChat package or as the raw path. It then builds an optional thumbnail on a
 * background thread and posts a SendWxMessageTask to the main thread to send message. A failed
 * download or a missing saved file ends with a failed callback and a dismissed dialog.
 */
package app.share2

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.content.FileProvider
import app.util.CallbackHelper
import app.callback.ResultCallback
import app.callback.fail
import app.callback.success
import app.core.DebugConfig
import app.dialog.LoadingDialog
import app.logging.HttpHelper
import app.wxapi.holder.WxApiHolder
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.ixmeto.library.entity.BaseResult
import app.util.runOnMainThread
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

class WxFileShareCallback(
    private val callback: ResultCallback<BaseResult<Unit>>,
    private val dialog: LoadingDialog,
    private val fileObject: WXFileObject,
    private val shareHelper: XSWxApi,
    private val thumbData: String?,
    private val thumbUrl: String?,
    private val message: WXMediaMessage,
    private val scene: String?
) : HttpHelper.DownloadCallback {
    override fun onFailure() {
        callback.fail("文件下载失败")
        dialog.dismiss()
    }

    /**
     * Progress values go straight to the dialog, with no scaling or clamping.
     */
    override fun onProgress(progress: Int) {
        dialog.setProgress(progress)
    }

    override fun onSuccess(tempSaveFile: String?) {
        // A null path becomes File(""), which does not exist, so it takes the save-failure branch
        // below.
        val file = File(tempSaveFile?:"")
        if(!file.exists()){
            dialog.dismiss()
            callback.fail("文件保存失败")
            return
        }
        // A missing wxApi counts as version 0, which always takes the raw-path branch.
        val wxSdkVersion = WxApiHolder.wxApi?.wxAppSupportAPI?:0
        // The content URI is used only when the WeChat app's supported API is at or above
        // 0x27000D00 and the device runs Android N (API 24) or later; otherwise WeChat gets the
        // plain file path.
        if(wxSdkVersion >= 0x27000D00 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){  //支持7
            val context: Context = shareHelper.activity
            val filePath: String? = if (file.exists()) {
                // getUriForFile throws IllegalArgumentException if no FileProvider with this
                // authority covers the file's directory.
                val authority: String = context.packageName + ".wechatShare"
                val contentUri: Uri = FileProvider.getUriForFile(
                    context,
                    authority,
                    file
                )
                // Read access to the URI is granted to the com.tencent.mm package, so WeChat can
                // open the file through the URI.
                context.grantUriPermission(
                    "com.tencent.mm",
                    contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                contentUri.toString()
            } else {
                null
            }
            fileObject.filePath = filePath
        }else{
            fileObject.filePath = tempSaveFile
        }
        // The thumbnail may come from the network, so it is loaded on a plain background thread.
        // The send is posted back to the main thread at the end.
        thread {
            var thumbBmp: Bitmap? = null
            // Base64 thumbData takes priority over thumbUrl when both are set. With neither set,
            // or if decoding fails, no thumbnail is attached and the share still goes ahead.
            when {
                !thumbData.isNullOrEmpty() -> {
                    // base64
                    thumbBmp =try {
                        val byte = Base64.decode(thumbData, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(byte,0,byte.size)
                    }catch (e: Exception){
                        e.printStackTrace()
                        CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                        null
                    }
                }
                !thumbUrl.isNullOrEmpty() -> {
                    // url
                    thumbBmp = try {
                        val input: InputStream = URL(thumbUrl).openStream()
                        input.use { BitmapFactory.decodeStream(it) }
                    }catch (e: Exception){
                        e.printStackTrace()
                        CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                        null
                    }
                }
            }
            if(thumbBmp!=null){
                // The thumbnail is scaled to exactly 150x150 whatever its aspect ratio and encoded
                // as PNG. If compression throws, message.thumbData is set to null.
                val scaledBitmap = Bitmap.createScaledBitmap(thumbBmp, 150, 150, true)
                val baos = ByteArrayOutputStream()
                message.thumbData = try {
                    scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    scaledBitmap.recycle()
                    baos.toByteArray()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }finally {
                    baos.close()
                }
            }
            // SendWxMessageTask dismisses the dialog itself, so the dialog stays up for the whole
            // thumbnail step.
            runOnMainThread(
                SendWxMessageTask(
                    this@WxFileShareCallback.message,
                    this@WxFileShareCallback.shareHelper,
                    this@WxFileShareCallback.scene,
                    dialog,
                    callback
                )
            )
        }
    }
}

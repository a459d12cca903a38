/*
 * Gets one image, either by downloading it from a URL or by decoding a Base64 string, and saves it
 * as a full-quality JPEG in a Pictures subfolder named after the app's label. The result is sent
 * through the callback. The loading dialog is closed as soon as the decode attempt ends, before
 * anything is written to storage. On Android Q and later the picture goes through MediaStore as a
 * pending row that is released after writing. Older versions write a plain file and then tell the
 * media scanner about it.
 */
package app.image

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import app.core.DebugConfig
import app.callback.ResultCallback
import app.dialog.LoadingDialog
import app.util.CallbackHelper
import com.ixmeto.library.entity.BaseResult
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * A non-empty url always takes precedence, and base64Data is only read when url is null or empty.
 */
internal class SaveImageCoroutine(private val url: String?,
                                  private val base64Data: String,
                                  private val loadingDialog: LoadingDialog,
                                  private val callback: ResultCallback<BaseResult<Unit>>,
                                  private val contextProvider: ContextProvider) {

    /**
     * 保存图片
     *
     */
    fun save() {
        // Any exception in either branch yields null, and BitmapFactory also returns null for
        // bytes it cannot decode. Both cases end in the failure result below.
        val bitmap = if (url.isNullOrEmpty()) {
            try {
                val decode = Base64.decode(base64Data, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(decode, 0, decode.size)// 把字符串转换成Bitmap类型
            } catch (e: Exception) {
                e.printStackTrace()
                CallbackHelper.logError(context = DebugConfig.application, msg = e.message ?: "")
                null
            }
        } else {
            try {
                // use closes the network stream even if decoding throws.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                CallbackHelper.logError(context = DebugConfig.application, msg = e.message ?: "")
                null
            }
        }
        // The dialog is dismissed whether or not a bitmap was obtained, so a failed decode does
        // not leave it showing.
        loadingDialog.dismiss()
        if (bitmap == null) {
            CallbackHelper.sendResult(msg = "保存失败", flag = "fail", result = null, code = -1, callback = callback)
            return
        }
        val context = contextProvider.getContext()
        // The app label becomes the folder name. For example, a label of Gallery gives
        // Pictures/Gallery.
        val labelName = context.applicationInfo.loadLabel(context.packageManager).toString()
        // Only the pre-Q branch uses picName.
        val picName = System.currentTimeMillis().toString() + ".jpg"
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues()
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            // DATE_TAKEN is stored in milliseconds, while DATE_ADDED is divided by 1000 into
            // seconds.
            contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$labelName")
            // The row is inserted pending so that it is only published after the JPEG is complete.
            contentValues.put(MediaStore.Images.Media.IS_PENDING, true)
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            // A null uri means the insert failed, and the save is reported as a failure.
            if (uri != null) {
                context.contentResolver.openOutputStream(uri).use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    // The bitmap is recycled right after compressing, so it must not be used after
                    // this block.
                    bitmap.recycle()
                }

                contentValues.put(MediaStore.Images.Media.IS_PENDING, false) // true不允许其他应用读取和写入。
                // The same ContentValues is reused, so every earlier column is written again along
                // with IS_PENDING false.
                context.contentResolver.update(uri, contentValues, null, null)
                true
            } else {
                false
            }
        } else {
            // mkdirs creates both Pictures and the label folder if either is missing.
            val storage = File(Environment.getExternalStorageDirectory().toString(), "Pictures/${labelName}")
            if (!storage.exists()) {
                storage.mkdirs()
            }
            // 创建照片
            val picFile = File(storage, picName)
            try {
                FileOutputStream(picFile).use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                    bitmap.recycle()
                }
                val picUri = Uri.fromFile(picFile)
                // The result does not wait for scanning, since the scan callback does nothing.
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, picUri))
                MediaScannerConnection.scanFile(context, arrayOf(picFile.absolutePath), arrayOf("image/jpeg")) { _, _ ->
                    // 扫描完成后，图片保存在否：通过这个uri(@param1)获取

                }
                true
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }
        }
        if (result) {
            CallbackHelper.sendResult(msg = "成功", flag = "success", result = Unit, code = 0, callback = callback)
        } else {
            CallbackHelper.sendResult(msg = "保存失败", flag = "fail", result = null, code = -1, callback = callback)
        }
    }
}

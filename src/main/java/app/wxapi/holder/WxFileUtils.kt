/*
 * Writes a bitmap as a JPEG at quality 90 into a shareData folder under the app's external files
 * directory, on the IO dispatcher. It reports the saved file or the failure through a callback.
 */
package app.wxapi.holder

import android.content.Context
import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 文件操作工具类
 */
object WxFileUtils {

    fun shareDir(context: Context): String = File(context.getExternalFilesDir(null), "shareData").absolutePath

    suspend fun saveBitmap(context: Context, bitmap: Bitmap, callback: (Boolean, File?) -> Unit) {
        // Names are unique only to the millisecond, so two saves in the same millisecond write one
        // file.
        val fileName = "img_${System.currentTimeMillis()}.jpg"
        runCatching {
            withContext(Dispatchers.IO) {
                File(shareDir(context)).apply {
                    if (!exists()) mkdirs()
                }.let { file ->
                    File(file, fileName).also { imgFile ->
                        imgFile.outputStream().buffered().use {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                            it.flush()
                        }
                    }
                }
            }
        }.onSuccess {
            // The callback runs in the caller's context, after withContext has returned from IO.
            callback(true, it)
        }.onFailure {
            // Any exception while writing is reported as (false, null); a cancelled caller's
            // cancellation goes on up.
            if (it is CancellationException) throw it
            callback(false, null)
        }
    }
}

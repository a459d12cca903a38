/*
 * Handles the events of a video download. Progress updates the loading dialog, a failure is
 * reported through the callback, and a success copies the downloaded file into a Movies subfolder
 * named after the app label as a timestamped .mp4. On Android Q and later the copy is written into
 * a pending MediaStore row through a writable file descriptor. Earlier versions copy to a plain
 * file and notify the media scanner. The dialog is dismissed on failure and at the start of
 * success handling, before any copying.
 */
package app.image

import android.content.ContentValues
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import app.callback.ResultCallback
import app.dialog.LoadingDialog
import app.logging.HttpHelper
import app.util.CallbackHelper
import com.ixmeto.image.entity.FileInfo
import com.ixmeto.library.entity.BaseResult
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * The download helper calls these methods through HttpHelper.DownloadCallback.
 */
internal class VideoDownloadCallback(private val callback: ResultCallback<BaseResult<Unit>>,
                                     private val loadingDialog: LoadingDialog,
                                     private val contextProvider: ContextProvider) : HttpHelper.DownloadCallback {

    override fun onFailure() {
        // The failure result is sent before the dialog is dismissed.
        CallbackHelper.sendResult(msg = "下载失败，请重试", flag = "fail", result = null, code = -1, callback = callback)
        loadingDialog.dismiss()
    }

    override fun onProgress(progress: Int) {
        // The value goes to the dialog unchanged, and its range is not checked here.
        loadingDialog.setProgress(progress)
    }

    override fun onSuccess(path: String?) {
        loadingDialog.dismiss()
        // A null or empty path is treated like a failed download and gets the same message as
        // onFailure.
        if (path.isNullOrEmpty()) {
            CallbackHelper.sendResult(msg = "下载失败，请重试", flag = "fail", result = null, code = -1, callback = callback)
            return
        }
        // This uses the activity context, while the image saver uses getContext.
        val context = contextProvider.getActivityContext()
        val file = File(path)
        val labelName = context.applicationInfo.loadLabel(context.packageManager).toString()
        val fileName = System.currentTimeMillis().toString() + ".mp4"
        // DISPLAY_NAME, MIME_TYPE and DATE_ADDED are set on every version, but only the Q branch
        // passes these values on.
        val contentValues = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            // RELATIVE_PATH and IS_PENDING are only added from Q onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/$labelName")
                put(MediaStore.Video.Media.IS_PENDING, true)
            }
        }

        // The saved file's info is not used; the result reports whether the copy was saved.
        val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // If insert returns null, the chain becomes null, and the closing ?.isSuccess == true
            // turns that into false.
            context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)?.let {
                runCatching {
                    // A null descriptor makes !! throw inside runCatching, so it counts as a
                    // failed copy.
                    context.contentResolver.openFileDescriptor(it, "w")!!.use { pfd ->
                        FileOutputStream(pfd.fileDescriptor).use { fos ->
                            FileInputStream(file).use { fis -> fis.copyTo(fos) }
                        }
                    }
                }.apply {
                    // The downloaded source file is deleted only after a successful copy. On
                    // failure it is kept and the pending row is removed.
                    if (isFailure) context.contentResolver.delete(it, null, null)
                    if (isSuccess) {
                        file.delete()
                        // The values are cleared so that the update only writes IS_PENDING false,
                        // which publishes the finished video.
                        contentValues.clear()
                        contentValues.put(MediaStore.MediaColumns.IS_PENDING, false)
                        context.contentResolver.update(it, contentValues, null, null)
                        var videoPath: String? = null
                        // The row is queried to read its DATA path. If the cursor is null, the
                        // content uri's own path is used instead.
                        val cursor = context.contentResolver.query(it, null, null, null, null)
                        @Suppress("IfThenToSafeAccess")
                        if (cursor == null) {
                            videoPath = it.path
                        } else {
                            cursor.moveToFirst()
                            videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                            cursor.close()
                        }
                        FileInfo(fileName, videoPath ?: "")
                    }
                }
            }?.isSuccess == true
        } else {
            // Before Q, the video is copied to a plain file under external storage.
            @Suppress("DEPRECATION")
            val storage = File(Environment.getExternalStorageDirectory().toString(), "Movies/${labelName}")
            if (!storage.exists()) {
                storage.mkdirs()
            }
            // 创建文件
            val outFile = File(storage, fileName)
            // A copy or scan error is caught by runCatching and reported below as a failure.
            runCatching {
                FileOutputStream(outFile).use { fos ->
                    FileInputStream(file).use { fis -> fis.copyTo(fos) }
                }
                val fileUri = Uri.fromFile(outFile)
                context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri))
                // The result does not wait for the scan, because its callback is empty.
                MediaScannerConnection.scanFile(context, arrayOf(outFile.absolutePath), arrayOf("video/mp4")) { _, _ ->
                }
                FileInfo(fileName, outFile.absolutePath)
            }.isSuccess
        }
        // saved is false when the insert failed, the copy failed, or runCatching caught an error.
        if (saved) {
            CallbackHelper.sendResult(msg = "成功", flag = "success", result = Unit, code = 0, callback = callback)
        } else {
            CallbackHelper.sendResult(msg = "保存失败", flag = "fail", result = null, code = -1, callback = callback)
        }
    }
}

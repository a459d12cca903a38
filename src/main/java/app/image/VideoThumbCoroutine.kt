package app.image

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Environment
import app.video.VideoInfo
import java.io.File
import java.io.FileOutputStream

/**
 * 视频封面
 *
 */
class VideoThumbCoroutine(
    private val videoInfo: VideoInfo,
    private val contextProvider: ContextProvider
) {

    fun saveThumb(): String {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(videoInfo.path)
        // If no frame can be read, "" is returned and no file is written. The retriever is
        // released once the frame is read.
        val bitmap = retriever.getFrameAtTime(0L).also { retriever.release() } ?: return ""
        val externalFilesDir = contextProvider.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The same id, source and name always map to the same file, so a repeat call overwrites
        // it.
        val file = File(externalFilesDir, "IMG_VIDEO_${videoInfo.id}_${videoInfo.source}_${videoInfo.name}.jpg")
        FileOutputStream(file).use { fos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos)
            bitmap.recycle()
        }
        return file.absolutePath
    }
}

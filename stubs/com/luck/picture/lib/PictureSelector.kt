/*
 * Stand-in for LuckSiege's PictureSelector (com.luck.picture.lib), whose resources Debian's aapt
 * cannot compile. It keeps the 2.x builder members the app calls and does the picking with
 * Android's own pickers: ACTION_GET_CONTENT for the gallery, the camera apps for capture (writing
 * to a file of the app's, shared through its FileProvider), each started for a result through a
 * headless fragment. A pick is held to the options: the counts, GIFs, the video durations. Each
 * file is copied into the app's cache, so realPath is a file path, and a compressed JPEG copy of an
 * image is written when compressing is on. minSelectNum and minVideoSelectNum are not enforced:
 * Android's pickers have no minimum.
 */
package com.luck.picture.lib

import android.app.Activity
import android.app.Fragment
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.style.PictureSelectorUIStyle
import java.io.File

class PictureSelector private constructor(internal val activity: Activity) {

    fun openGallery(chooseMode: Int) = PictureSelectionModel(this, chooseMode, false)

    fun openCamera(chooseMode: Int) = PictureSelectionModel(this, chooseMode, true)

    companion object {
        // A context that is not an Activity fails the cast with a ClassCastException.
        // PictureSelector's own create takes an Activity or a Fragment.
        @JvmStatic
        fun create(context: Context) = PictureSelector(context as Activity)
    }
}

class PictureSelectionModel internal constructor(
    private val selector: PictureSelector,
    private val chooseMode: Int,
    private val camera: Boolean
) {
    private var maxSelectNum = 9
    private var maxVideoSelectNum = 0
    private var videoMinSecond = 0
    private var videoMaxSecond = 0
    private var gif = false
    private var compress = false
    private var front = false
    private var output: File? = null

    /**
     * These setters keep nothing. No engine, style, custom camera, in-grid camera button or
     * Android Q copy setting changes what the system pickers show, while in PictureSelector each
     * one shapes its own picker screen. The copy into the app's cache always happens here.
     */
    fun imageEngine(engine: ImageEngine) = this
    fun isWeChatStyle(enabled: Boolean) = this
    fun setPictureUIStyle(style: PictureSelectorUIStyle) = this
    fun isUseCustomCamera(enabled: Boolean) = this
    fun setButtonFeatures(features: Int) = this
    fun isAndroidQTransform(enabled: Boolean) = this
    fun isCamera(enabled: Boolean) = this
    fun maxSelectNum(count: Int) = apply { maxSelectNum = count }
    fun minSelectNum(count: Int) = this

    /** 0 holds videos to maxSelectNum. */
    fun maxVideoSelectNum(count: Int) = apply { maxVideoSelectNum = count }
    fun minVideoSelectNum(count: Int) = this
    fun videoMaxSecond(seconds: Int) = apply { videoMaxSecond = seconds }
    fun videoMinSecond(seconds: Int) = apply { videoMinSecond = seconds }
    fun isGif(enabled: Boolean) = apply { gif = enabled }
    fun isCompress(enabled: Boolean) = apply { compress = enabled }
    fun isCameraAroundState(front: Boolean) = apply { this.front = front }

    fun forResult(listener: OnResultCallbackListener<LocalMedia>) {
        val activity = selector.activity
        val video = chooseMode == PictureMimeType.ofVideo()
        val intent = if (camera) {
            val folder = activity.getExternalFilesDir(if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
                ?: activity.filesDir
            val file = File(folder, (if (video) "VID_" else "IMG_") + System.currentTimeMillis() + if (video) ".mp4" else ".jpg")
            output = file.also { folder.mkdirs() }
            Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file))
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (front) {
                    putExtra("android.intent.extras.CAMERA_FACING", 1)
                    putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                    putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                }
            }
        } else {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = when (chooseMode) {
                    PictureMimeType.ofImage() -> "image/*"
                    PictureMimeType.ofVideo() -> "video/*"
                    else -> "*/*"
                }
                // This only switches multiple choice on. The system picker lets more than
                // maxSelectNum files through, and the extra files are dropped afterwards in media,
                // whereas PictureSelector stops the user at the limit.
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1)
            }
        }
        val manager = activity.fragmentManager
        val fragment = manager.findFragmentByTag(TAG) as ResultFragment?
            ?: ResultFragment().also {
                manager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
                manager.executePendingTransactions()
            }
        fragment.listener = listener
        fragment.model = this
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    /** The picked files that the options allow, each with a file path and, if asked, a compressed copy. */
    private fun media(activity: Activity, uris: List<Uri>): List<LocalMedia> {
        var images = 0
        var videos = 0
        return uris.mapNotNull { uri -> local(activity, uri) }.filter { media ->
            if (PictureMimeType.isHasVideo(media.mimeType)) {
                val seconds = durationMs(media.realPath)?.div(1000)
                (seconds == null || (seconds >= videoMinSecond && (videoMaxSecond <= 0 || seconds <= videoMaxSecond))) &&
                        ++videos <= (maxVideoSelectNum.takeIf { it > 0 } ?: maxSelectNum)
            } else {
                (gif || media.mimeType != "image/gif") && ++images <= maxSelectNum
            }
        }.map { media ->
            if (!compress || PictureMimeType.isHasVideo(media.mimeType)) media
            else LocalMedia(media.id, media.path, media.realPath, compressed(activity, media), media.fileName, media.mimeType)
        }
    }

    /** The picked file copied into the app's cache (a camera's file as it is), or null if it can't be read. */
    private fun local(activity: Activity, uri: Uri): LocalMedia? {
        val resolver = activity.contentResolver
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: return null
        val type = resolver.getType(uri) ?: MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())) ?: ""
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(0L)
        val file = if (uri.scheme == "file") File(uri.path!!) else File(activity.cacheDir, "picture_selector/$id-$name").also { copy ->
            copy.parentFile!!.mkdirs()
            val input = runCatching { resolver.openInputStream(uri) }.getOrNull() ?: return null
            input.use { source -> copy.outputStream().use { source.copyTo(it) } }
        }
        return LocalMedia(id, uri.toString(), file.absolutePath, "", name, type)
    }

    private fun durationMs(path: String): Long? = runCatching {
        MediaMetadataRetriever().run {
            setDataSource(path)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull().also { release() }
        }
    }.getOrNull()

    /** A JPEG copy of the image at 60% quality, or "" when the image can't be decoded. */
    private fun compressed(activity: Activity, media: LocalMedia): String {
        val bitmap = BitmapFactory.decodeFile(media.realPath) ?: return ""
        val file = File(activity.cacheDir, "picture_selector/compress/" + File(media.realPath).nameWithoutExtension + ".jpg")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }
        return file.absolutePath
    }

    class ResultFragment : Fragment() {
        internal var listener: OnResultCallbackListener<LocalMedia>? = null
        internal var model: PictureSelectionModel? = null

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val callback = listener ?: return
            val model = model ?: return
            listener = null
            val uris = mutableListOf<Uri>()
            val shot = model.output
            if (shot != null && shot.length() > 0) uris.add(Uri.fromFile(shot))
            data?.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
            if (uris.isEmpty()) data?.data?.let { uris.add(it) }
            if (resultCode != Activity.RESULT_OK || uris.isEmpty()) {
                callback.onCancel()
                return
            }
            val activity = activity
            val main = Handler(Looper.getMainLooper())
            Thread {
                val media = model.media(activity, uris)
                main.post { callback.onResult(media) }
            }.start()
        }
    }

    private companion object {
        const val TAG = "PictureSelector"
        const val REQUEST_CODE = 188
    }
}

/*
 * Stand-in for LuckSiege's PictureSelector (com.luck.picture.lib), whose resources Debian's aapt
 * cannot compile. It keeps the 2.x builder members the app calls and does the picking with
 * Android's own pickers: ACTION_GET_CONTENT for the gallery, the camera apps for capture, each
 * started for a result through a headless fragment.
 */
package com.luck.picture.lib

import android.app.Activity
import android.app.Fragment
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.style.PictureSelectorUIStyle

class PictureSelector private constructor(internal val activity: Activity) {

    fun openGallery(chooseMode: Int) = PictureSelectionModel(this, chooseMode, false)

    fun openCamera(chooseMode: Int) = PictureSelectionModel(this, chooseMode, true)

    companion object {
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

    fun imageEngine(engine: ImageEngine) = this
    fun isWeChatStyle(enabled: Boolean) = this
    fun setPictureUIStyle(style: PictureSelectorUIStyle) = this
    fun isUseCustomCamera(enabled: Boolean) = this
    fun setButtonFeatures(features: Int) = this
    fun isAndroidQTransform(enabled: Boolean) = this
    fun isCamera(enabled: Boolean) = this
    fun maxSelectNum(count: Int) = apply { maxSelectNum = count }
    fun minSelectNum(count: Int) = this
    fun maxVideoSelectNum(count: Int) = this
    fun minVideoSelectNum(count: Int) = this
    fun videoMaxSecond(seconds: Int) = this
    fun videoMinSecond(seconds: Int) = this
    fun isGif(enabled: Boolean) = this
    fun isCompress(enabled: Boolean) = this
    fun isCameraAroundState(front: Boolean) = this

    fun forResult(listener: OnResultCallbackListener<LocalMedia>) {
        val video = chooseMode == PictureMimeType.ofVideo()
        val intent = if (camera) {
            Intent(if (video) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
        } else {
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = when (chooseMode) {
                    PictureMimeType.ofImage() -> "image/*"
                    PictureMimeType.ofVideo() -> "video/*"
                    else -> "*/*"
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectNum > 1)
            }
        }
        val manager = selector.activity.fragmentManager
        val fragment = manager.findFragmentByTag(TAG) as ResultFragment?
            ?: ResultFragment().also {
                manager.beginTransaction().add(it, TAG).commitAllowingStateLoss()
                manager.executePendingTransactions()
            }
        fragment.listener = listener
        fragment.startActivityForResult(intent, REQUEST_CODE)
    }

    class ResultFragment : Fragment() {
        internal var listener: OnResultCallbackListener<LocalMedia>? = null

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val callback = listener ?: return
            listener = null
            val uris = mutableListOf<Uri>()
            data?.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
            if (uris.isEmpty()) data?.data?.let { uris.add(it) }
            if (resultCode != Activity.RESULT_OK || uris.isEmpty()) {
                callback.onCancel()
                return
            }
            val resolver = activity.contentResolver
            callback.onResult(uris.map { uri ->
                val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(0L)
                val type = resolver.getType(uri) ?: MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())) ?: ""
                LocalMedia(id, uri.toString(), uri.toString(), "", uri.lastPathSegment ?: "", type)
            })
        }
    }

    private companion object {
        const val TAG = "PictureSelector"
        const val REQUEST_CODE = 188
    }
}

/*
 * Runs once the storage permission request is answered. On grant it reads the picker options from
 * params, falling back to a default for each one missing, sets up a PictureSelector gallery and
 * hands the result to MediaPickerListener with the same callback and isThumb flag. On denial it
 * reports a failure with code -1 straight to the callback.
 */
package app.image

import app.callback.ResultCallback
import image.loader.GlideImageLoader
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.CustomCameraType
import com.luck.picture.lib.style.PictureSelectorUIStyle

/**
 * Implements (Boolean) -> Unit, so an instance can be passed directly as the permission result
 * handler.
 */
class MediaPickerCallback(
    private val params: JsonObject,
    private val api: ImageApi,
    private val callback: ResultCallback<BaseResult<List<ImageResult>>>
) : (Boolean) -> Unit {

    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            // parseMediaType maps "all" to 0 and "video" to 2. Any other string, including unknown
            // ones, maps to 1; for example "gif" opens the image gallery.
            val type = params.get("type")?.asString ?: api.defaultType
            val isThumb = params.get("isThumb")?.asBoolean ?: true
            val isSelectGif = params.get("isSelectGif")?.asBoolean ?: false
            val isTakePhoto = params.get("isTakePhoto")?.asBoolean ?: true
            val maxCount = params.get("maxCount")?.asInt ?: 9
            val minCount = params.get("minCount")?.asInt ?: 1
            val maxVideoCount = params.get("maxVideoCount")?.asInt ?: 1
            val minVideoCount = params.get("minVideoCount")?.asInt ?: 1
            val minVideoDuration = params.get("minVideoDuration")?.asInt ?: 0
            val maxVideoDuration = params.get("maxVideoDuration")?.asInt ?: 120
            val mediaType = api.parseMediaType(type)
            val model = PictureSelector.create(api.activity).openGallery(mediaType)
            model.imageEngine(GlideImageLoader.getInstance())
            model.isWeChatStyle(true)
            // UI style of the selector; the flag set above is kept
            val style = PictureSelectorUIStyle.ofNewStyle()
            model.setPictureUIStyle(style)
            model.isUseCustomCamera(true)
            model.setButtonFeatures(CustomCameraType.BUTTON_STATE_BOTH)
            model.isAndroidQTransform(true)
            model.isCamera(isTakePhoto)
            model.isGif(isSelectGif)
            // Compression follows isThumb, so handleResult can reuse compressPath as the image
            // thumbnail when isThumb is true.
            model.isCompress(isThumb)
            model.maxSelectNum(maxCount)
            model.minSelectNum(minCount)
            // In video-only mode the video limit is forced to 0 and maxVideoCount is ignored.
            model.maxVideoSelectNum(if (mediaType == 2) 0 else maxVideoCount)
            model.minVideoSelectNum(minVideoCount)
            // Durations are given in seconds.
            model.videoMinSecond(minVideoDuration)
            model.videoMaxSecond(maxVideoDuration)
            model.forResult(MediaPickerListener(callback, api, isThumb))
        } else {
            callback.onResult(BaseResult(null, "fail", -1, "权限获取失败"))
        }
    }
}

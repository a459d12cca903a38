/*
 * Acts as the callback for a permission request: given the granted flag, it either opens the
 * camera through PictureSelector or reports failure. Camera options are read from a JSON object,
 * and the chosen result is handed to ImageResultListener, which delivers it through the same
 * ResultCallback.
 */
package app.image

import app.callback.ResultCallback
import image.loader.GlideImageLoader
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.CustomCameraType

class CameraPermissionHandler(
    private val permissions: JsonObject,
    private val imageApi: ImageApi,
    private val resultCallback: ResultCallback<BaseResult<ImageResult>>,
) : Function1<Boolean, Unit> {

    override fun invoke(state: Boolean) {
        if (state) {
            // Missing keys fall back to imageApi.defaultType, the rear camera, and thumbnail mode
            // on.
            val type = permissions.get("type")?.asString ?: imageApi.defaultType
            val isFront = permissions.get("isFront")?.asBoolean ?: false
            // isThumb both turns on compression here and is passed on to the listener for handling
            // the result.
            val isThumb = permissions.get("isThumb")?.asBoolean ?: true
            PictureSelector.create(imageApi.getContext()).openCamera(imageApi.parseMediaType(type)).apply {
                imageEngine(GlideImageLoader.getInstance())
                isCompress(isThumb)
                isAndroidQTransform(true)
                isUseCustomCamera(true)
                isCameraAroundState(isFront)
                setButtonFeatures(CustomCameraType.BUTTON_STATE_BOTH)
            }.forResult(ImageResultListener(resultCallback, imageApi, isThumb))
        } else {
            // A denied permission ends at once with code -1 and never opens the camera.
            resultCallback.onResult(BaseResult(null, "fail", -1, "权限获取失败"))
        }
    }
}

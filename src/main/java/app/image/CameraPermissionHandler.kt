package app.image

import app.callback.ResultCallback
import image.loader.GlideImageLoader
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject as r
import f.h.a.a.m0
import f.h.a.a.n0

class CameraPermissionHandler(
    private val permissions: r,
    private val imageApi: ImageApi,
    private val resultCallback: ResultCallback<BaseResult<ImageResult>>,
) : Function1<Boolean, Unit> {

    /**
     * A denied permission reports failure with code -1 and opens nothing.
     */
    override fun invoke(state: Boolean) {
        if (state) {
            val type = permissions.get("type")?.asString ?: imageApi.DEFAULT_TYPE
            val isFront = permissions.get("isFront")?.asBoolean ?: false
            // isFront defaults to false and isThumb to true; the same isThumb is passed to the
            // listener so result handling matches.
            val isThumb = permissions.get("isThumb")?.asBoolean ?: true
            m0(n0(imageApi.getContext()), imageApi.parseMediaType(type), true).apply {
                a(GlideImageLoader.getInstance())
                a_4.T = isThumb
                a_4.q = true
                a(true)
                a_4.p = isFront
                a(259)
            }.a(ImageResultListener(resultCallback, imageApi, isThumb))
        } else {
            resultCallback.onResult(BaseResult(null, "fail", -1, "权限获取失败"))
        }
    }
}

package app.image

import app.callback.ResultCallback
import image.loader.GlideImageLoader
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject as r
import f.h.a.a.m0
import f.h.a.a.n0

class MediaPickerCallback(
    private val params: r,
    private val api: ImageApi,
    private val callback: ResultCallback<BaseResult<List<ImageResult>>>
) : (isGranted: Boolean) -> Unit {

    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            // Missing keys fall back to the defaults documented on ImageApi.mediaPicker. Supplied
            // values are passed on as given.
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
            val model = m0(n0(api.activity), mediaType)
            model.a(GlideImageLoader.getInstance())
            model.a_4.Q = true
            // UI style of the selector; the flag set above is kept
            val style = f.h.a.a.w1.c_2.a()
            f.h.a.a.k1.a.t1 = style
            if (!model.a_4.Q) {
                model.a_4.Q = style.c
            }
            model.a(true)
            model.a(259)
            val config = model.a_4
            config.q = true
            config.X = isTakePhoto
            config.Y = isSelectGif
            config.T = isThumb
            config.t = maxCount
            config.u = minCount
            // When config.a_4 equals 2, the video limit is forced to 0 and maxVideoCount is
            // ignored.
            config.v = if (config.a_4 == 2) 0 else maxVideoCount
            config.w = minVideoCount
            // Seconds are converted to milliseconds, so the default of 120 becomes 120000.
            config.A = minVideoDuration * 1000
            config.z = maxVideoDuration * 1000
            model.a(MediaPickerListener(callback, api, isThumb))
        } else {
            // A storage denial is reported with the same code, -1, used for every other failure.
            callback.onResult(BaseResult(null, "fail", -1, "权限获取失败"))
        }
    }
}

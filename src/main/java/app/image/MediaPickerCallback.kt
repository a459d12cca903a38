package app.image

import app.callback.ResultCallback
import image.loader.GlideImageLoader
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import f.d.e.r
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
            val type = params.a("type")?.j() ?: api.defaultType
            val isThumb = params.a("isThumb")?.b() ?: true
            val isSelectGif = params.a("isSelectGif")?.b() ?: false
            val isTakePhoto = params.a("isTakePhoto")?.b() ?: true
            val maxCount = params.a("maxCount")?.e() ?: 9
            val minCount = params.a("minCount")?.e() ?: 1
            val maxVideoCount = params.a("maxVideoCount")?.e() ?: 1
            val minVideoCount = params.a("minVideoCount")?.e() ?: 1
            val minVideoDuration = params.a("minVideoDuration")?.e() ?: 0
            val maxVideoDuration = params.a("maxVideoDuration")?.e() ?: 120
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

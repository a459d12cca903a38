package app.image

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.dialog.LoadingDialog
import app.logging.HttpHelper
import app.permission.impl.CameraPermission
import app.permission.impl.WriteExternalStoragePermission
import app.web.BasePlugin
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import app.video.VideoInfo
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/*
 * Plugin: image
 * Description: 轻松访问系统提供的不同图库列表，完成照片或视频的选取。
 */
class ImageApi : BasePlugin(), ContextProvider {

    override val pluginName = "XSImageApi"

    private val name = "image"
    internal val defaultType = "image"

    override fun getContext(): Context = activity

    override fun getActivityContext(): Activity = activity

    /**
     * 拍照或录制视频
     */
    @JavascriptInterface
    fun camera(
        params: JsonObject,
        callBack: ResultCallback<BaseResult<ImageResult>>
    ) {
        // Camera permission is requested first, and storage permission is asked for only after
        // camera permission is granted.
        CameraPermission().requestPermission(activity, false) { granted ->
            if (granted) {
                WriteExternalStoragePermission().requestPermission(
                    activity,
                    false,
                    CameraPermissionHandler(params, this, callBack)
                )
            } else {
                // A camera denial fails immediately without asking for storage permission.
                callBack.onResult(BaseResult(null, "fail", -1, "权限获取失败"))
            }
        }
    }

    /**
     * 选择相册图片或视频
     *
     * @param params:
     * | 参数 | 描述 | 必填 | 默认值 | 类型 | 取值 |
     * | --- | --- | --- | --- | --- | --- |
     * | type | 类型 | 否 | "image" | String | 默认为image，可选：all、video |
     * | isThumb | 是否获取缩略图 | 否 | true | Boolean | - |
     * | isSelectGif | 是否选择gif图片 | 否 | false | Boolean | - |
     * | isTakePhoto | 是否显示拍照或拍摄按钮 | 否 | true | Boolean | - |
     * | maxCount | 选择图片的最大数量 | 否 | 9 | Int | - |
     * | minCount | 选择图片的最小数量 | 否 | 1 | Int | - |
     * | maxVideoCount | 选择视频的最大数量 | 否 | 1 | Int | - |
     * | minVideoCount | 选择视频的最小数量 | 否 | 1 | Int | - |
     * | minVideoDuration | 视频最小时长限制(单位：秒) | 否 | 0 | Int | - |
     * | maxVideoDuration | 视频最大时长限制(单位：秒) | 否 | 120 | Int | - |
     */
    @JavascriptInterface
    fun mediaPicker(
        params: JsonObject,
        callBack: ResultCallback<BaseResult<List<ImageResult>>>
    ) {
        WriteExternalStoragePermission().requestPermission(
            activity,
            false,
            MediaPickerCallback(params, this, callBack)
        )
    }

    /**
     * 保存图片到本地相册
     *
     * @param params:
     * | 参数 | 描述 | 必填 | 类型 | 取值 |
     * | --- | --- | --- | --- | --- |
     * | imageBase64 | 图片base64数据 | 否 | String | - |
     * | imageUrl | 图片地址 | 否 | String | - |
     *
     * @return:
     * | 参数 | 描述 | 必填 | 类型 | 取值 |
     * | --- | --- | --- | --- | --- |
     * | msg | 成功失败描述 | 是 | String | - |
     *
     */
    @JavascriptInterface
    fun saveImage(
        params: JsonObject,
        callBack: ResultCallback<BaseResult<Unit>>
    ) {
        val imageBase64 = params.get("imageBase64")?.asString
        val imageUrl = params.get("imageUrl")?.asString
        // A blank or missing imageBase64 counts as absent, but imageUrl only counts as absent when
        // null or empty. The call fails before any permission prompt only when both are absent.
        if (imageBase64.isNullOrBlank() && imageUrl.isNullOrEmpty()) {
            val message = "调用失败，imageBase64 和 imageUrl 均为空"
            callBack.onResult(BaseResult(null, "fail", -1, message))
            return
        }
        WriteExternalStoragePermission().requestPermission(activity, false) {
            if (it) {
                val dialog = LoadingDialog(activity)
                dialog.show()
                // Saving runs on the IO dispatcher in a scope created for this call. The loading
                // dialog shown above is handed to SaveImageCoroutine, and nothing here dismisses
                // it.
                CoroutineScope(Dispatchers.IO).launch {
                    SaveImageCoroutine(imageUrl, imageBase64.orEmpty(), dialog, callBack, this@ImageApi).save()
                }
            } else {
                callBack.onResult(BaseResult(null, "fail", -1, "权限获取失败"))
            }
        }
    }

    /**
     * 保存视频到本地相册
     *
     * @param params:
     * | 参数 | 描述 | 必填 | 类型 | 取值 |
     * | --- | --- | --- | --- | --- |
     * | videoUrl | 视频地址 | 是 | String | - |
     *
     * @return:
     * | 参数 | 描述 | 必填 | 类型 | 取值 |
     * | --- | --- | --- | --- | --- |
     * | msg | 成功失败描述 | 是 | String | - |
     *
     */
    @JavascriptInterface
    fun saveVideo(
        params: JsonObject,
        callBack: ResultCallback<BaseResult<Unit>>
    ) {
        WriteExternalStoragePermission().requestPermission(activity, false) {
            if (it) {
                val videoUrl = params.get("videoUrl")?.asString
                // This check runs only after storage permission is granted, so an empty videoUrl
                // still triggers the permission prompt before failing.
                if (videoUrl.isNullOrEmpty()) {
                    val message = "调用失败，videoUrl 为空"
                    callBack.onResult(BaseResult(null, "fail", -1, message))
                    return@requestPermission
                }
                val dialog = LoadingDialog(activity)
                dialog.show()
                // getExternalFilesDir returns null when external storage is unavailable. In that
                // case the download goes to internal filesDir and no .nomedia marker is written.
                val downloadFile = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                val downloadPath = if (downloadFile != null) {
                    // A .nomedia file keeps the media scanner from indexing this directory. If
                    // creating it fails, the error is only logged and the download still proceeds.
                    val nomedia = File(downloadFile.absolutePath, ".nomedia")
                    if (!nomedia.exists()) {
                        try {
                            nomedia.createNewFile()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    downloadFile.absolutePath
                } else {
                    activity.filesDir.absolutePath
                }
                HttpHelper.downloadFile(
                    activity,
                    videoUrl,
                    downloadPath,
                    VideoDownloadCallback(callBack, dialog, this)
                )
            } else {
                callBack.onResult(BaseResult(null, "fail", -1, "权限获取失败"))
            }
        }
    }

    /**
     * "all" maps to 0 and "video" maps to 2. Every other string, including the default "image" and
     * unknown values, maps to 1.
     */
    internal fun parseMediaType(type: String): Int {
        return when (type) {
            "all" -> 0
            "video" -> 2
            else -> 1
        }
    }

    /**
     * The isVideo check is decided from the mime type. When isThumb is false, videos return an
     * empty path and images return the real path.
     */
    internal suspend fun handleResult(isThumb: Boolean, video: LocalMedia): ImageResult {
        val isVideo = PictureMimeType.isHasVideo(video.mimeType)
        if (!isThumb) {
            val path = if (isVideo) "" else video.realPath
            return ImageResult(video.fileName, video.mimeType, video.realPath, path)
        }
        // Video thumbnails are built on the IO dispatcher, and images reuse the compressed path.
        val thumb = if (isVideo) {
            withContext(Dispatchers.IO) {
                VideoThumbCoroutine(VideoInfo(video.id, "album", video.fileName, video.realPath), this@ImageApi).saveThumb()
            }
        } else {
            video.compressPath
        }
        return ImageResult(video.fileName, video.mimeType, video.realPath, thumb)
    }
}

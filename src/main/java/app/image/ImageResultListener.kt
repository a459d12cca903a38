package app.image

import app.callback.ResultCallback
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener as m_2
import kotlinx.coroutines.launch

class ImageResultListener(
    private val resultCallback: ResultCallback<BaseResult<ImageResult>>,
    private val imageApi: ImageApi,
    private val isThumb: Boolean,
) : m_2<LocalMedia> {

    // 选择结果回调
    override fun onResult(videoInfos: List<LocalMedia>?) {
        // A null or empty selection reports failure with code -1.
        if (videoInfos.isNullOrEmpty()) {
            resultCallback.onResult(BaseResult(null, "fail", -1, "图片获取失败"))
            return
        }
        // Only the first selected item is handled.
        val videoInfo = videoInfos.first()

        // Success is reported only after handleResult finishes in imageApi.mainScope.
        imageApi.mainScope.launch {
            imageApi.handleResult(isThumb, videoInfo).apply {
                resultCallback.onResult(BaseResult(this, "success", 0, "成功"))
            }
        }
    }

    // 取消回调
    override fun onCancel() {
        resultCallback.onResult(BaseResult(null, "fail", -1, "用户取消"))
    }
}

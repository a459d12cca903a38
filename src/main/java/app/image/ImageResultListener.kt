/*
 * Receives the camera or picker result and turns it into a BaseResult for the caller: code 0 and
 * "success" after imageApi.handleResult finishes, or -1 and "fail" when nothing came back or the
 * user cancelled.
 */
package app.image

import app.callback.ResultCallback
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import kotlinx.coroutines.launch

class ImageResultListener(
    private val resultCallback: ResultCallback<BaseResult<ImageResult>>,
    private val imageApi: ImageApi,
    private val isThumb: Boolean,
) : OnResultCallbackListener<LocalMedia> {

    // 选择结果回调
    override fun onResult(result: List<LocalMedia>?) {
        if (result.isNullOrEmpty()) {
            resultCallback.onResult(BaseResult(null, "fail", -1, "图片获取失败"))
            return
        }
        // Only the first item is used; any others are ignored.
        val media = result.first()

        // handleResult runs inside imageApi.mainScope, so the success callback fires only once the
        // coroutine reaches it.
        imageApi.mainScope.launch {
            imageApi.handleResult(isThumb, media).apply {
                resultCallback.onResult(BaseResult(this, "success", 0, "成功"))
            }
        }
    }

    // 取消回调
    override fun onCancel() {
        resultCallback.onResult(BaseResult(null, "fail", -1, "用户取消"))
    }
}

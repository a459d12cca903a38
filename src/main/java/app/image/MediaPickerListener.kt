/*
 * Turns picker results into the bridge response. A null or empty list and a cancel both report a
 * fail with code -1. Otherwise each LocalMedia goes through handleResult on defaultScope's
 * context, and the list is reported once with code 0.
 */
package app.image

import app.callback.ResultCallback
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaPickerListener(
    private val callback: ResultCallback<BaseResult<List<ImageResult>>>,
    private val api: ImageApi,
    private val isThumb: Boolean
) : OnResultCallbackListener<LocalMedia> {

    override fun onResult(result: List<LocalMedia>?) {
        if (result.isNullOrEmpty()) {
            callback.onResult(BaseResult(null, "fail", -1, "图片获取失败"))
            return
        }
        api.mainScope.launch {
            val resultList = withContext(api.defaultScope.coroutineContext) {
                (result.map {
                    api.handleResult(isThumb, it)
                })
            }
            callback.onResult(BaseResult(resultList, "success", 0, "成功"))
        }
    }

    override fun onCancel() {
        callback.onResult(BaseResult(null, "fail", -1, "用户取消"))
    }
}

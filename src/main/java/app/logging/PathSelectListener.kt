package app.logging

import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener

/** 选择文件 */
class PathSelectListener(
    private val callback: (String) -> Unit
) : OnResultCallbackListener<LocalMedia> {

    /**
     * Only the first result's path is passed on; null or empty results give an empty string.
     */
    override fun onResult(result: List<LocalMedia>?) {
        if (result.isNullOrEmpty()) {
            callback("")
            return
        }
        callback(result[0].path)
    }

    override fun onCancel() {
        callback("")
    }

}

/*
 * Adapts HttpHelper's download callbacks to the bridge's result callback, passing progress to the
 * LoadingDialog and dismissing it when the download ends. Success answers code 0 with status
 * "success", and failure answers -1 with "fail".
 */
package app.network.bridge

import app.callback.ResultCallback
import app.dialog.LoadingDialog
import app.logging.HttpHelper
import com.ixmeto.library.entity.BaseResult

/**
 * 文件说明：下载回调
 */
class DownloadListener(
    private val callback: ResultCallback<BaseResult<Any>>,
    private val dialog: LoadingDialog
): HttpHelper.DownloadCallback {

    override fun onSuccess(path: String?) {
        dialog.dismiss()
        // A success report with a null or empty path is still answered as a failure, so code 0
        // always comes with a usable "path" entry.
        if (path.isNullOrEmpty()) {
            val msg = "下载失败，请重试"
            callback.onResult(BaseResult(null, "fail", -1, msg))
        } else {
            val returnMap = HashMap<String, String>()
            returnMap["path"] = path
            callback.onResult(BaseResult(returnMap, "success", 0, "成功"))
        }
    }

    override fun onFailure() {
        val msg = "下载失败，请重试"
        callback.onResult(BaseResult(null, "fail", -1, msg))
        dialog.dismiss()
    }

    override fun onProgress(progress: Int) {
        dialog.setProgress(progress)
    }
}

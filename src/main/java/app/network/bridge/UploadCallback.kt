/*
 * Turns an OkHttp upload response into a BaseResult for the bridge callback, then dismisses the
 * optional LoadingDialog. A successful status has its body parsed by JsonUtils and is returned
 * with code 0. A transport error or an unsuccessful status is reported with code -1 and the
 * exception text.
 */
package app.network.bridge

import app.callback.ResultCallback
import app.dialog.LoadingDialog
import app.logging.JsonUtils
import com.google.gson.reflect.TypeToken
import com.ixmeto.library.entity.BaseResult
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UploadCallback(
    private val callback: ResultCallback<BaseResult<Any>>,
    private val dialog: LoadingDialog?
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val msg = "图片上传失败：$e"
        callback.onResult(BaseResult(null, "fail", -1, msg))
        dialog?.dismiss()
    }

    override fun onResponse(call: Call, response: Response) {
        // An error status is a failed upload.
        if (!response.isSuccessful) {
            // The unread response is closed before delegating to onFailure, whose message then
            // reads, for example, "HTTP 500".
            response.close()
            onFailure(call, IOException("HTTP ${response.code}"))
            return
        }
        val json = response.body?.string() ?: ""
        val resultType = object : TypeToken<Any>() {}.type
        val result: Any? = JsonUtils.fromJson<Any>(json, resultType)
        callback.onResult(BaseResult(result,"success", 0, "成功"))
        dialog?.dismiss()
    }

}

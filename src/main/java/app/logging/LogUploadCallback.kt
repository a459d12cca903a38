/*
 * Handles the OkHttp result of a log upload by reducing every outcome to one call of the callback:
 * the CDN path on success, or an empty string on any failure. The uploaded file is deleted on a
 * network failure and before any response is examined. When showToast is set, each outcome also
 * posts a toast to the main thread.
 */
package app.logging

import app.core.DebugConfig
import com.google.gson.reflect.TypeToken
import com.ixmeto.library.entity.CommonResp
import app.util.runOnMainThread
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.IOException

/** 上传接口回调 */
class LogUploadCallback(
    private val callback: (String) -> Unit,
    private val showToast: Boolean,
    private val logFile: File
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback("")
        if (showToast) {
            runOnMainThread(ToastAction(DebugConfig.application, "日志文件上传失败，请重试～"))
        }
        logFile.delete()
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            logFile.delete()
            if (response.code != 200) {
                response.close()
                if (showToast) {
                    runOnMainThread(ToastAction(DebugConfig.application, response.message))
                }
                callback("")
                return
            }

            val body = response.body?.string()
            // The body is read once here. A null body leaves resp null and counts as a failure,
            // and a parse error falls into the catch below.
            val resp = body?.let { JsonUtils.fromJson<CommonResp?>(it, ResponseTypeToken().type) }
            if (resp != null && resp.success) {
                if (showToast) {
                    runOnMainThread(ToastAction(DebugConfig.application, "日志上传成功"))
                }
                // A missing cdnPath field also gives an empty string, the same value a failure
                // gives.
                callback(resp.data["cdnPath"]?.asString ?: "")
            } else {
                if (showToast) {
                    runOnMainThread(ToastAction(DebugConfig.application, "日志上传失败，请重试$resp"))
                }
                callback("")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (showToast) {
                runOnMainThread(ToastAction(DebugConfig.application, e.message ?: ""))
            }
            callback("")
        }
    }

    class ResponseTypeToken : TypeToken<CommonResp>()
}

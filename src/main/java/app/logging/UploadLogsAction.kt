/*
 * Receives a token and uploads the file at logPath as a multipart form, with the token as the
 * Authorization header. Its result reaches the callback through a CdnPathCallback wrapper. That
 * happens at once when the file is missing, or later through LogUploadCallback, which also deletes
 * the file.
 */
package app.logging

import app.core.DebugConfig
import app.util.runOnMainThread
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/** 上传日志接口 */
class UploadLogsAction(
    private val callback: (String) -> Unit,
    private val logPath: String,
    private val showToast: Boolean
) : (String) -> Unit {

    override fun invoke(kylinToken: String) {
        // An empty token stops before the file is touched, so the file is not deleted in this
        // case.
        if (kylinToken.isEmpty()) {
            callback("")
            return
        }

        val logFile = File(logPath)
        val cdnPathCallback = CdnPathCallback(callback)
        if (!logFile.exists()) {
            if (showToast) {
                runOnMainThread(ToastAction(DebugConfig.application, "日志压缩文件不存在，请重试～"))
            }
            cdnPathCallback("")
            return
        }

        val header = hashMapOf(
            "Authorization" to kylinToken
        )

        val requestBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("file_data", logFile.name, logFile.asRequestBody("application/zip".toMediaTypeOrNull()))
            // The source part carries the app's package name, alongside the zip sent under
            // file_data.
            addFormDataPart("source", DebugConfig.application.packageName)
        }.build()

        HttpHelper.uploadFile(
            DebugConfig.application,
            "https://upload.example/api/uploadLogs",
            header,
            requestBody,
            LogUploadCallback(cdnPathCallback, showToast, logFile)
        )
    }

}

package app.logging

import app.core.DebugConfig
import f.h.a.a.p1.b
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/** 上传日志接口 */
class UploadLogsAction(
    private val callback: (String) -> Unit,
    private val logPath: String,
    private val showToast: Boolean
) : (String) -> Unit {

    /**
     * An empty token ends the chain before any file access, reporting an empty path.
     */
    override fun invoke(kylinToken: String) {
        if (kylinToken.isEmpty()) {
            callback("")
            return
        }

        val logFile = File(logPath)
        val cdnPathCallback = CdnPathCallback(callback)
        // A missing archive ends here: nothing is sent and nothing is deleted.
        if (!logFile.exists()) {
            if (showToast) {
                b.b(ToastAction(DebugConfig.application, "日志压缩文件不存在，请重试～"))
            }
            cdnPathCallback("")
            return
        }

        // The token is sent as the whole header value, with no scheme prefix.
        val header = hashMapOf(
            "Authorization" to kylinToken
        )

        val requestBody = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("file_data", logFile.name, RequestBody.create(MediaType.parse("application/zip"), logFile))
            addFormDataPart("source", DebugConfig.application.packageName)
        }.build()

        uploadFile(
            DebugConfig.application,
            "https://upload.example/api/uploadLogs",
            header,
            requestBody,
            LogUploadCallback(cdnPathCallback, showToast, logFile)
        )
    }

}

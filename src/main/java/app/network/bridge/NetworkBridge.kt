/*
 * Exposes network helpers to web pages as a plugin named XSNetworkApi: device IP, network type,
 * JSON requests, multipart upload and file download. Each entry method reads its arguments from a
 * Gson JsonObject. If a required value is missing, it answers at once with code -1. Otherwise it
 * hands the work to HttpHelper with a callback that later reports through the same ResultCallback.
 * Upload and download create their LoadingDialog inside runOnMainThread, and UploadCallback or
 * DownloadListener dismisses it when the transfer ends.
 */
package app.network.bridge

import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.dialog.LoadingDialog
import app.logging.HttpHelper
import app.logging.JsonUtils
import app.web.BasePlugin
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ixmeto.library.entity.BaseResult
import app.util.runOnMainThread
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 文件说明：网络交互
 */
class NetworkBridge : BasePlugin() {
    override val pluginName: String get() {
        return "XSNetworkApi"
    }

    /**
     * 获取设备IP
     * @param params JsonObject 调用参数
     * @param callBack 消息回调
     */
    @JavascriptInterface
    fun getNetworkIPAddress(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        val resMap = HashMap<String, String>()
        // With the argument true, utilcode returns an IPv4 address rather than an IPv6 one.
        resMap["ip"] = NetworkUtils.getIPAddress(true)
        callBack.onResult(BaseResult(resMap, "success", 0, "成功"))
    }

    /**
     * 获取网络类型
     * @param params JsonObject 调用参数
     * @param callBack 消息回调
     */
    @JavascriptInterface
    fun getNetworkType(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        // The 2G, 3G, 4G and 5G cases all become "cellular". Any other value, such as
        // NETWORK_UNKNOWN, becomes "unknown".
        val type = when (NetworkUtils.getNetworkType()) {
            NetworkUtils.NetworkType.NETWORK_NO -> "none"
            NetworkUtils.NetworkType.NETWORK_2G,
            NetworkUtils.NetworkType.NETWORK_3G,
            NetworkUtils.NetworkType.NETWORK_4G,
            NetworkUtils.NetworkType.NETWORK_5G -> "cellular"
            NetworkUtils.NetworkType.NETWORK_WIFI -> "wifi"
            else -> "unknown"
        }
        val resMap = HashMap<String, String>()
        resMap["type"] = type
        callBack.onResult(BaseResult(resMap, "success", 0, "成功"))
    }

    /**
     * 请求网络接口 GET | POST
     * @param params JsonObject 调用参数
     * 参数
     * url: String 地址
     * method: String 默认：POST  Get|POST
     * headers：Map<String, String> 请求头
     * params：Map<String, Any?> 请求参数
     * timeout：Int 超时时间
     * @param callBack 消息回调
     */
    @JavascriptInterface
    fun request(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        // A missing method falls back to "POST" and a missing timeout to 30. A present value of
        // the wrong JSON shape makes Gson's asString, asInt or asJsonObject throw, for example
        // headers given as an array.
        val url: String? = params["url"]?.asString
        val method: String = params["method"]?.asString ?: "POST"
        val headers: JsonObject? = params["headers"]?.asJsonObject
        val paramInfo: JsonObject? = params["params"]?.asJsonObject
        val timeout: Int = params["timeout"]?.asInt ?: 30
        // The URL is checked before any other work, so an empty URL never reaches HttpHelper.
        if (url.isNullOrEmpty()) {
            val msg = "调用失败，url 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }
        // When headers is absent, the template produces the text null. If JsonUtils then returns
        // null, the elvis operator supplies an empty map.
        val headerMap: Map<String, String> =
            JsonUtils.fromJson(
                "$headers",
                object : TypeToken<Map<String, String>>() {}.type
            ) ?: emptyMap()
        // Only the exact string "Get" selects GET. Any other value, including "GET" or "get",
        // takes the POST branch.
        if (method == "Get") {
            // The params object is passed as its JSON text, or "{}" when absent, so HttpHelper
            // always receives a JSONObject.
            HttpHelper.request("GET", headerMap, JSONObject("${paramInfo ?: "{}"}"), url, timeout,
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // The message embeds the exception's toString, for example its class and
                        // text.
                        val msg = "请求失败：$e"
                        callBack.onResult(BaseResult(null, "fail", -1, msg))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The HTTP status is not inspected here, so any response is reported with
                        // code 0. A missing body becomes "" before JsonUtils parses it into a
                        // generic value.
                        val json = response.body?.string() ?: ""
                        val resultType = object : TypeToken<Any>() {}.type
                        val result: Any? = JsonUtils.fromJson<Any>(json, resultType)
                        callBack.onResult(BaseResult(result, "success", 0, "成功"))
                    }
                })
        } else {
            // This branch matches the GET branch except for the method string passed to
            // HttpHelper.
            HttpHelper.request("POST", headerMap, JSONObject("${paramInfo ?: "{}"}"), url, timeout,
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        val msg = "请求失败：$e"
                        callBack.onResult(BaseResult(null, "fail", -1, msg))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val json = response.body?.string() ?: ""
                        val resultType = object : TypeToken<Any>() {}.type
                        val result: Any? = JsonUtils.fromJson<Any>(json, resultType)
                        callBack.onResult(BaseResult(result, "success", 0, "成功"))
                    }
                })
        }
    }

    /**
     * 文件上传
     * @param params JsonObject 调用参数
     * 参数
     * url: String 地址
     * headers：Map<String, String> 请求头
     * params：Map<String, Any?> 请求参数
     * fileName: String 服务器存储文件名称
     * filePath: String 本地文件路径
     * fileKey: String 文件标识字段（服务器）
     * @param callBack 消息回调
     */
    @JavascriptInterface
    fun uploadFile(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        val url: String? = params["url"]?.asString
        val headers: JsonObject? = params["headers"]?.asJsonObject
        val paramInfo: JsonObject? = params["params"]?.asJsonObject
        val fileName: String? = params["fileName"]?.asString
        val filePath: String? = params["filePath"]?.asString
        val fileKey: String? = params["fileKey"]?.asString
        // The loading dialog is shown unless the caller passes needLoading false.
        val needLoading: Boolean = params["needLoading"]?.asBoolean ?: true
        // The required fields are checked in the order url, fileKey, filePath, fileName, and only
        // the first one missing is reported.
        if (url.isNullOrEmpty()) {
            val msg = "调用失败，url 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }

        if (fileKey.isNullOrEmpty()) {
            val msg = "调用失败，fileKey 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }

        if (filePath.isNullOrEmpty()) {
            val msg = "调用失败，filePath 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }

        if (fileName.isNullOrEmpty()) {
            val msg = "调用失败，fileName 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }

        // File existence is checked on the calling thread, before the main-thread hop.
        val file = File(filePath)
        if (!file.exists()) {
            val msg = "文件不存在"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }
        runOnMainThread {
            // With needLoading false, no dialog is made and UploadCallback receives null, so its
            // dismiss calls do nothing.
            val loadingDialog = if (needLoading) LoadingDialog(activity) else null
            loadingDialog?.show()
            // ParamMapTypeToken gives the same Map<String, String> type as the anonymous token
            // used in request.
            val headerMap: Map<String, String> =
                JsonUtils.fromJson(
                    "$headers",
                    ParamMapTypeToken().type
                )
                    ?: emptyMap()
            val builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            // fileKey is the form field name, and fileName is the filename sent with the part. The
            // file content uses HttpHelper.formMediaType.
            builder.addFormDataPart(
                fileKey,
                fileName,
                RequestBody.create(HttpHelper.formMediaType, file)
            )
            // Extra params are added after the file part. For example, {"id":5,"tags":["a"]} adds
            // the field id=5 and the field tags=["a"].
            paramInfo?.entrySet()?.forEach {
                val key = it.key ?: ""
                // A null param is sent empty, an object or array as its JSON text.
                val value: String = when {
                    it.value.isJsonNull -> ""
                    it.value.isJsonPrimitive -> it.value.asString
                    else -> it.value.toString()
                }
                builder.addFormDataPart(key, value)
            }
            // The finished multipart body goes to HttpHelper along with the parsed headers.
            // UploadCallback then reports the outcome and dismisses the dialog if there is one.
            HttpHelper.uploadFile(activity, url, headerMap, builder.build(), UploadCallback(callBack, loadingDialog))
        }
    }

    /**
     * 文件下载
     * @param params JsonObject 调用参数
     * 参数
     * fileUrl: String 文件地址
     * @param callBack 消息回调
     */
    @JavascriptInterface
    fun downloadFile(params: JsonObject, callBack: ResultCallback<BaseResult<Any>>) {
        // The download URL is read from fileUrl, not url.
        val url: String? = params["fileUrl"]?.asString
        if (url.isNullOrEmpty()) {
            val msg = "调用失败，url 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }
        runOnMainThread {
            // Unlike uploads, downloads always show a dialog, and DownloadListener updates it with
            // progress.
            val dialog = LoadingDialog(activity)
            dialog.show()
            HttpHelper.downloadFile(
                activity,
                url,
                activity.getExternalFilesDir("")?.absolutePath ?: "",
                DownloadListener(callBack, dialog)
            )
        }
    }
}

/*
 * Validates a JSON argument from the web page and forwards it as a request through a shared
 * WXCloud instance, answering through a ResultCallback. Missing keys, a missing url, or a url
 * without host or path each end with code -1 and "fail" before any request is made. A completed
 * request is wrapped by RequestCallback with code 0 and "success".
 */
package app.bridge.wxcloud

import android.net.Uri
import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.web.BasePlugin
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.wxcloud.WXCloud
import com.ixmeto.wxcloud.WXCloudCallBack
import com.ixmeto.wxcloud.WXCloudContainerResp

/**
 * 微信云托管
 */
class WxCloudApi : BasePlugin() {

    override val pluginName: String get() {
        return "XSWxCloudApi"
    }

    @JavascriptInterface
    fun request(params: JsonObject, callBack: ResultCallback<BaseResult<WXCloudContainerResp>>) {

        val rawUrl = params["url"]?.asString
        val appKeyId = params["appKeyId"]?.asString
        val appKey = params["appKey"]?.asString
        val rawHeaders = params["headers"]?.asJsonObject
        // Only url, appKeyId and appKey are required. The method falls back to POST and the body
        // to an empty string.
        val method = params["method"]?.asString ?: "POST"
        val body = params["body"]?.asString ?: ""

        if (appKeyId.isNullOrEmpty() || appKey.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "appKeyId和AppKey校验失败"))
            return
        }
        if (rawUrl.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "url为空"))
            return
        }

        // Copies each header value through asString. When no headers object is given, an empty map
        // is sent.
        val headers = rawHeaders?.run {
            HashMap<String, String>().apply {
                entrySet().forEach {
                    this[it.key] = it.value.asString
                }
            }
        } ?: hashMapOf<String, String>()

        val url = Uri.parse(rawUrl)
        val host = url.host
        val path = url.path
        if (host.isNullOrEmpty() || path.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "url解析失败"))
            return
        }

        WXCloud.getSharedInstance(appKeyId, appKey).request(method, host, path, headers, body, RequestCallback(callBack))
    }

    /**
     * Reports success for every response it receives and wraps it unchanged with code 0.
     */
    class RequestCallback(val callback: ResultCallback<BaseResult<WXCloudContainerResp>>): WXCloudCallBack {
        override fun callBack(resp: WXCloudContainerResp) {
            callback.onResult(BaseResult(resp, "success", 0, "成功"))
        }
    }

}

/*
 * Sends HTTP requests to a cloud-hosting container through one shared OkHttp client, adding the
 * key pair as headers. The outcome goes to a WXCloudCallBack on an OkHttp worker thread.
 * getSharedInstance caches one instance per key pair, and every request reads the gateway from the
 * manifest again.
 */
package com.ixmeto.wxcloud

import app.core.DebugConfig
import android.content.pm.PackageManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.http.HttpMethod
import java.io.IOException

/**
 * Calls a WeChat cloud-hosting container with one app key pair. Requests go to https://<host>,
 * or, where the manifest meta-data "wxCloudGateway" names a gateway, to it with the container's
 * host in the Host header.
 */
class WXCloud private constructor(private val appKeyId: String, private val appKey: String) {

    fun request(
        method: String, host: String, path: String, headers: Map<String, String>, body: String,
        callback: WXCloudCallBack
    ) {
        val base = gateway.ifEmpty { "https://$host" }
        // The method is uppercased first, so "get" works. GET and HEAD carry no body, because
        // OkHttp rejects one for them.
        val requestBody = if (HttpMethod.permitsRequestBody(method.uppercase()))
            body.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()) else null
        // Host and the two key headers are set after the caller's headers, so they replace any
        // caller headers of the same name.
        val request = Request.Builder().url(base.trimEnd('/') + path)
            .headers(headers.toHeaders())
            .header("Host", host)
            .header("X-WX-APPKEYID", appKeyId)
            .header("X-WX-APPKEY", appKey)
            .method(method.uppercase(), requestBody)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.callBack(WXCloudContainerResp(-1, emptyMap(), "", e.message ?: e.toString()))
            }

            override fun onResponse(call: Call, response: Response) {
                // Every HTTP status, including error statuses, arrives here rather than in
                // onFailure. use closes the response, and a repeated header name keeps only its
                // last value.
                response.use {
                    callback.callBack(WXCloudContainerResp(it.code, it.headers.toMap(), it.body?.string().orEmpty(), ""))
                }
            }
        })
    }

    companion object {
        private val client = OkHttpClient()
        private val instances = HashMap<String, WXCloud>()

        private val gateway: String
            get() {
                val app = DebugConfig.application
                return app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getString("wxCloudGateway").orEmpty()
            }

        /**
         * Synchronized so that two threads never build separate instances for one key pair; cached
         * instances are never removed.
         */
        @Synchronized
        fun getSharedInstance(appKeyId: String, appKey: String): WXCloud =
            instances.getOrPut("$appKeyId:$appKey") { WXCloud(appKeyId, appKey) }
    }
}

/** The container's answer: its HTTP status (-1 when it was not reached), headers and body. */
data class WXCloudContainerResp(
    val statusCode: Int,
    val header: Map<String, String>,
    val data: String,
    val errMsg: String
)

interface WXCloudCallBack {
    fun callBack(resp: WXCloudContainerResp)
}

/*
 * Handles the result of an OkHttp token request. Only an HTTP 200 whose body parses to a
 * CommonResp with code 1001 passes data's access_token string to the callback. Every other outcome
 * passes an empty string and, when showErrorToast is set, posts a toast.
 */
package app.logging

import app.core.DebugConfig
import app.util.runOnMainThread
import com.google.gson.reflect.TypeToken
import com.ixmeto.library.entity.CommonResp
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class TokenCallback(
    private val showErrorToast:Boolean,
    private val callback: (String) -> Unit
) : Callback {
    /**
     * OkHttp calls this off the main thread, so toasts are posted through runOnMainThread.
     */
    override fun onFailure(call: Call, e: IOException) {
        if(showErrorToast){
            runOnMainThread(ToastAction(DebugConfig.instance.application, "kylin token 请求失败，请重试"))
        }

        callback("")
    }

    class CommonRespTypeToken : TypeToken<CommonResp>()
    override fun onResponse(call: Call, response: Response) {
        val parseClass = CommonRespTypeToken()
        try {
            // A non-200 response closes the response, reports an empty token, then toasts the HTTP
            // message.
            if(response.code != 200){
                response.close()
                callback("")
                if(showErrorToast){
                    runOnMainThread(ToastAction(DebugConfig.instance.application, response.message))
                }
                return
            }
            // string() reads and closes the body. A null body leaves parsedObj null, which takes
            // the failure branch below.
            val data = response.body?.string()
            val parsedObj = data?.let {
                JsonUtils.fromJson<CommonResp>(data,
                    parseClass.type
                )
            }

            if (parsedObj != null && parsedObj.code == 1001) {
                // A response without an access_token still counts as success and passes an empty
                // token.
                val token = parsedObj.data.get("access_token")?.asString ?: ""
                callback(token)
            }else{
                callback("")
                if(showErrorToast){
                    runOnMainThread(ToastAction(DebugConfig.instance.application, "kylin token 请求失败，请重试"))
                }
            }
        }catch (e:Exception){
            // Read or parse errors also report empty, and the toast shows the exception message,
            // or nothing if it is null.
            callback("")
            e.printStackTrace()
            if(showErrorToast){
                runOnMainThread(ToastAction(DebugConfig.instance.application, e.message?:""))
            }
        }

    }
}

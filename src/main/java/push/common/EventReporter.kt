package push.common

import app.logging.HttpHelper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Sends a push report to the push backend as a JSON body, without waiting; a failure is only logged.
 */
object EventReporter {
    fun report(url: String, params: Map<String, Any>) {
        HttpHelper.postJson(HashMap(), JSONObject(params), url, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                PushLog.logError("report $url failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) PushLog.logError("report $url failed: ${response.code}")
                response.close()
            }
        })
    }
}

/*
 * Builds a bridge message from a method name and a JSON data string. The data is parsed, with an
 * empty object used when it is not valid JSON, then tagged with the method and a fixed sdkVersion
 * and kept as the serialized message. The payload and the callback id are read back out of that
 * string.
 */
package app.jsbridge

import app.logging.XsLogger
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID

class JsMessage(method: String, data: String) {
    /**
     * Property initializers run in declaration order, so message must stay above dataFromH5 and
     * guid, which both parse it.
     */
    val message = kotlin.run {
        val jsonObj = try {
            JSONObject(data)
        } catch (e: Exception) {
            XsLogger.logError("解析data失败，data = $data, e = ${e.message}")
            JSONObject()
        }
        jsonObj.put("method", method)
        //告诉h5的sdk当前是v2版本
        jsonObj.put("sdkVersion", "v2")
        jsonObj.toString()
    }
    val timestamp = System.currentTimeMillis()
    val method: String

    var dataFromH5 = kotlin.run {
        // If "data" holds an object, optString returns its text, which is parsed back. A missing
        // field gives empty text, which fails to parse, is logged and becomes an empty object.
        val dataFromMessage = JSONObject(message).optString("data")
        try {
            JSONObject(dataFromMessage)
        } catch (e: java.lang.Exception) {
            XsLogger.logError("解析dataFromH5失败(v2)，data = " + dataFromMessage +
                    ", e = ${e.message}")
            JSONObject()
        }
    }
    var dataForH5: JSONObject = JSONObject()
    var dataFromFlutter: MutableMap<String, Any> = HashMap()

    /**
     * Empty when the message has no _dscbstub field.
     */
    val guid: String = JSONObject(message).optString("_dscbstub")
    val uuid: String = UUID.randomUUID().toString()
    var autoExecuteInvokeFinished = true

    init {
        this.method = method

    }

    override fun toString(): String {
        return "JSMessage(message='$message', timestamp=$timestamp, method='$method', dataFromH5=$dataFromH5, dataForH5=$dataForH5, dataFromFlutter=$dataFromFlutter, guid='$guid', autoExecuteInvokeFinished=$autoExecuteInvokeFinished)"
    }
}

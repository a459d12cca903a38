/*
 * Takes the path of a zipped log bundle and posts a JSON client-credentials body to the token
 * endpoint. An UploadLogsAction bound to that path is handed to TokenCallback along with the
 * request.
 */
package app.logging

import com.google.gson.JsonObject
import org.json.JSONObject

class RequestTokenAction(
    private val callback: (String) -> Unit,
    private val showToast: Boolean
) : (String) -> Unit {

    override fun invoke(zipPath: String) {
        // An empty path ends the chain with an empty result, and no request is sent.
        if (zipPath.isEmpty()) {
            callback("")
            return
        }

        val uploadAction = UploadLogsAction(callback, zipPath, showToast)
        // The Gson object is turned into an org.json JSONObject through its text, because postJson
        // takes the latter.
        val head = JsonObject().apply {
            addProperty("clientId", "YOUR_CLIENT_ID")
            addProperty("clientSecret", "YOUR_CLIENT_SECRET")
            addProperty("scoped", "YOUR_SCOPE")
        }
        HttpHelper.postJson(
            emptyMap(),
            JSONObject(head.toString()),
            "https://auth.example/oauth/token/requestClientToken",
            TokenCallback(showToast, uploadAction)
        )

    }
}

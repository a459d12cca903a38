/*
 * Builds and posts an app update check whose endpoint and body depend on the channel, and stores
 * cancelled versions in preferences. checkVersion can first clear those stored versions, then
 * hands the response to UpgradeCheckCallback along with the activity and response mode.
 */
package app.update

import android.app.Activity
import android.text.TextUtils
import app.logging.HttpHelper
import app.logging.PrefsHolder
import com.blankj.utilcode.util.AppUtils
import com.google.gson.JsonObject
import org.json.JSONObject

object VersionChecker {

    var updateCancelled = false

    /**
     * commit writes synchronously, so both keys are saved before the call returns.
     */
    fun saveCancelVersions(cancelShortVer: String?, cancelLongVer: String?) {
        //noinspection apply
        PrefsHolder.editor.putString("key_cancel_short_version", cancelShortVer).commit()
        //noinspection apply
        PrefsHolder.editor.putString("key_cancel_long_version", cancelLongVer).commit()
    }

    fun checkVersion(
        mActivity: Activity,
        appId: String,
        grayParams: JsonObject,
        resetCancelVersion: Boolean = true,
        updateChannel: UpdateChannel? = UpdateChannel.MELONS,
        responseMode: UpdateResponseMode = UpdateResponseMode.DIALOG
    ) {
        val url: String

        if (resetCancelVersion) {
            saveCancelVersions("", "")
        }

        val body: JsonObject
        // MELONS sends grayParams itself, so appId and appVersion are added to the caller's
        // object. Any other channel, including null, nests it under grayPayload and uses the
        // stored server URL or the default one.
        if (updateChannel == UpdateChannel.MELONS) {
            body = grayParams
            url = "https://app-version.example/api/app/version"
        } else {
            var serverUrl: String = PrefsHolder.sharedPreferences.all["grape_setting.qt_server_url"]?.toString() ?: ""
            if (TextUtils.isEmpty(serverUrl)) {
                serverUrl = "https://release-server.example/"
            }
            url = serverUrl + "application/app/getReleasesAppVersion"
            body = JsonObject()
            body.add("grayPayload", grayParams)
        }

        body.run {
            addProperty("appId", appId)
            addProperty("appVersion", AppUtils.getAppVersionName())
        }

        // appId is sent both in the body and as a query parameter.
        HttpHelper.postJson(emptyMap(),
                JSONObject(body.toString()),
                "$url?appId=$appId",
                UpgradeCheckCallback(resetCancelVersion, mActivity, responseMode)
        )
    }

    interface VersionCallback {
        fun onSuccess(result: String)
        fun onProgress(progress: Int)
        fun onError(message: String)
    }
}

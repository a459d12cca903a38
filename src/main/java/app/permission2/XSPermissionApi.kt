/*
 * Lets a web page request one runtime permission by name. The "type" parameter is matched to a
 * PermissionHandler, which asks for that permission against the plugin's activity. Every outcome
 * reaches the page once through the ResultCallback. A grant returns code 0 with Unit data, while a
 * missing type, an unknown type or a refusal returns code -1 with null data.
 */
package app.permission2

import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.permission.PermissionHandler
import app.permission.PermissionType
import app.permission.impl.BluetoothPermission
import app.permission.impl.CameraPermission
import app.permission.impl.CoarseLocationPermission
import app.permission.impl.ExternalStoragePermission
import app.permission.impl.FineLocationPermission
import app.permission.impl.NotificationPermission
import app.permission.impl.ReadExternalStoragePermission
import app.permission.impl.ReadPhoneStatePermission
import app.permission.impl.RecordAudioPermission
import app.permission.impl.WriteExternalStoragePermission
import app.web.BasePlugin
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject

class XSPermissionApi : BasePlugin() {
    override val pluginName: String = "XSPermissionApi"

    @JavascriptInterface
    fun getPermission(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // A missing key and an empty string both fail the call before any handler is created.
        val type = params.get("type")?.asString

        if (type.isNullOrEmpty()) {
            val msg = "调用失败，type 为空"
            callBack.onResult(BaseResult(null, "fail", -1, msg))
            return
        }

        // isSetting defaults to false and is passed to the handler unchanged.
        val isSetting = params.get("isSetting")?.asBoolean ?: false
        // Matching uses the exact, case-sensitive PermissionType constant name, so "Camera" picks
        // CameraPermission and "camera" falls through to null.
        val p: PermissionHandler? = when (type) {
            PermissionType.Camera.name -> CameraPermission()
            PermissionType.Location.name -> FineLocationPermission()
            PermissionType.CoarseLocation.name -> CoarseLocationPermission()
            PermissionType.Notification.name -> NotificationPermission()
            PermissionType.Bluetooth.name -> BluetoothPermission()
            PermissionType.PhotoAlbum.name -> ReadExternalStoragePermission()
            PermissionType.ReadPhoneState.name -> ReadPhoneStatePermission()
            PermissionType.WriteExternalStorage.name -> WriteExternalStoragePermission()
            PermissionType.ReadExternalStorage.name -> ExternalStoragePermission()
            PermissionType.RecordAudio.name -> RecordAudioPermission()
            else -> null
        }
        if (p == null) {
            callBack.onResult(BaseResult(null, "fail", -1, "未知权限"))
            return
        }

        p.requestPermission(activity, isSetting) { result ->
            if (result) {
                callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
            } else {
                // The failure message carries the requested type, for example "Camera 权限获取失败".
                callBack.onResult(BaseResult(null, "fail", -1, "$type 权限获取失败"))
            }
        }
    }
}

/*
 * Turns a permission handler into a no-argument action. Invoking it walks the handler's list. At
 * the first name not yet granted, it requests the whole list at once through RxPermissions and
 * passes the single Boolean result, together with that name, to the companion's result handler. If
 * no name is missing, the listener gets true at once and nothing is requested. On refusal, the
 * result handler shows a CommonDialog whose confirm button may open the handler's settings.
 */
package app.permission

import androidx.appcompat.app.AppCompatActivity
import app.dialog.CommonDialog
import com.tbruyelle.rxpermissions3.RxPermissions

/**
 * Requests all of the handler's permissions as soon as one of them is not granted,
 * otherwise reports success right away.
 */
class PermissionRequester(
    private val activity: AppCompatActivity,
    private val handler: PermissionHandler,
    private val listener: (Boolean) -> Unit,
    private val showSettings: Boolean,
) : () -> Unit {

    /**
     * Adapts the two-argument result to onPermissionResult, binding the constructor's listener,
     * activity, showSettings flag and handler.
     */
    private val permissionListener = { isGranted: Boolean, permissionName: String ->
        onPermissionResult(permissionName, isGranted, listener, activity, showSettings, handler)
    }

    override fun invoke() {
        val requestPermissions = RxPermissions(activity)
        for (permissionName in handler.getPermissions()) {
            // Only the first ungranted name reaches the dialog. With CAMERA granted and
            // RECORD_AUDIO missing, both are requested, and a refusal names the RECORD_AUDIO
            // label. The return stops the loop from starting a second request.
            if (!requestPermissions.isGranted(permissionName)) {
                requestPermissions.request(*handler.getPermissions().toTypedArray<String>()).subscribe {
                    permissionListener(it, permissionName)
                }
                return
            }
        }
        listener(true)
    }

    companion object {
        private fun onPermissionResult(
            permissionName: String,
            isGranted: Boolean,
            listener: (Boolean) -> Unit,
            activity: AppCompatActivity,
            showSettings: Boolean,
            handler: PermissionHandler,
        ) {
            // The listener hears the outcome before any dialog is built, so the caller never waits
            // on the user's confirm.
            listener(isGranted)
            if (!isGranted) {
                val builder = CommonDialog.Builder(activity)
                builder.setTitle("授权提示")
                builder.setContent("获取" + getDesByPermissionName(permissionName) + "权限需要您的准许")
                builder.setConfirmListener { dialog ->
                    dialog.dismissDialog()
                    if (showSettings) {
                        handler.openSettings(activity)
                    }
                }
                builder.show()
            }
        }
        /**
         * Gives the label used in the refusal text. The three Bluetooth names share one label and
         * both location names share another. Any other name yields null.
         */
        private fun getDesByPermissionName(type: String): String? {
            return when (type) {
                "android.permission.CAMERA" -> "拍照"
                "android.permission.READ_PHONE_STATE" -> "手机信息"
                "android.permission.WRITE_EXTERNAL_STORAGE" -> "写入存储空间"
                "android.permission.READ_EXTERNAL_STORAGE" -> "读取存储空间"
                "android.permission.ACCESS_FINE_LOCATION" -> "定位"
                "android.permission.ACCESS_COARSE_LOCATION" -> "定位"
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_CONNECT" -> "蓝牙"
                "android.permission.RECORD_AUDIO" -> "音频录制"
                else -> null
            }
        }
    }
}

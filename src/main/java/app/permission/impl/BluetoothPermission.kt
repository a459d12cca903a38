/*
 * Reports the Bluetooth-related permission set for the running platform level and hands settings
 * and requests to the shared support functions.
 */
package app.permission.impl

import android.content.Context
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import app.permission.PermissionHandler
import app.permission.support.openSettingsFor
import app.permission.support.permissionList
import app.permission.support.requestPermissionFor

class BluetoothPermission : PermissionHandler {
    override fun getPermissions(): ArrayList<String> {

        // From API 31 (VERSION_CODES.S), the three runtime Bluetooth permissions are listed. Below
        // that level, the list holds the coarse and fine location permissions instead, so callers
        // get a different set depending on the device.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList(
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_CONNECT"
            )
        } else {
            permissionList(
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"
            )
        }
    }

    override fun openSettings(context: Context) = openSettingsFor(context)
    override fun requestPermission(
        activity: AppCompatActivity,
        showSettings: Boolean,
        listener: (Boolean) -> Unit
    ) = requestPermissionFor(activity, showSettings, listener)
}

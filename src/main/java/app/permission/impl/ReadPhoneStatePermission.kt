/*
 * Asks for READ_PHONE_STATE as a one-entry list. Opening settings and requesting are delegated
 * unchanged to the shared support functions, which receive the caller's activity, showSettings
 * flag and listener as given.
 */
package app.permission.impl

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.permission.PermissionHandler
import app.permission.support.openSettingsFor
import app.permission.support.permissionList
import app.permission.support.requestPermissionFor

class ReadPhoneStatePermission : PermissionHandler {
    override fun getPermissions(): ArrayList<String> = permissionList("android.permission.READ_PHONE_STATE")
    override fun openSettings(context: Context) = openSettingsFor(context)
    override fun requestPermission(
        activity: AppCompatActivity,
        showSettings: Boolean,
        listener: (Boolean) -> Unit
    ) = requestPermissionFor(activity, showSettings, listener)
}

/*
 * Asks for read access to external storage as a one-entry list. Settings and request calls are
 * forwarded to the shared support functions with the caller's activity, showSettings flag and
 * listener.
 */
package app.permission.impl

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.permission.PermissionHandler
import app.permission.support.openSettingsFor
import app.permission.support.permissionList
import app.permission.support.requestPermissionFor

class ReadExternalStoragePermission : PermissionHandler {
    override fun getPermissions(): ArrayList<String> = permissionList("android.permission.READ_EXTERNAL_STORAGE")
    override fun openSettings(context: Context) = openSettingsFor(context)
    override fun requestPermission(
        activity: AppCompatActivity,
        showSettings: Boolean,
        listener: (Boolean) -> Unit
    ) = requestPermissionFor(activity, showSettings, listener)
}

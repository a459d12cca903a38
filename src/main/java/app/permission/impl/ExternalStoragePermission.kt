/*
 * Wraps external storage access as a list holding only READ_EXTERNAL_STORAGE, the same list
 * ReadExternalStoragePermission returns. Settings and requests are forwarded unchanged to the same
 * shared support functions.
 */
package app.permission.impl

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.permission.PermissionHandler
import app.permission.support.openSettingsFor
import app.permission.support.permissionList
import app.permission.support.requestPermissionFor

class ExternalStoragePermission : PermissionHandler {
    override fun getPermissions(): ArrayList<String> {
        return permissionList(
            "android.permission.READ_EXTERNAL_STORAGE",
        )
    }

    override fun openSettings(context: Context) = openSettingsFor(context)
    override fun requestPermission(
        activity: AppCompatActivity,
        showSettings: Boolean,
        listener: (Boolean) -> Unit
    ) = requestPermissionFor(activity, showSettings, listener)
}

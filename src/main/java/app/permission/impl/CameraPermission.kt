/*
 * Describes camera access as a one-entry list holding CAMERA. Opening settings and requesting are
 * passed straight to the shared support functions, with the caller's activity, showSettings flag
 * and listener as given.
 */
package app.permission.impl

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.permission.PermissionHandler
import app.permission.support.openSettingsFor
import app.permission.support.permissionList
import app.permission.support.requestPermissionFor

class CameraPermission : PermissionHandler {

    override fun getPermissions(): ArrayList<String> = permissionList("android.permission.CAMERA")


    override fun openSettings(context: Context) = openSettingsFor(context)

    override fun requestPermission(
        activity: AppCompatActivity,
        showSettings: Boolean,
        listener: (Boolean) -> Unit
    ) = requestPermissionFor(activity, showSettings, listener)
}

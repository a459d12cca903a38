/*
 * Covers approximate location only, so its list holds the single coarse location permission.
 * Opening settings and requesting go through the shared support functions, with the caller's
 * showSettings flag and listener unchanged.
 */
package app.permission.impl

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.permission.PermissionHandler
import app.permission.support.openSettingsFor
import app.permission.support.permissionList
import app.permission.support.requestPermissionFor

class CoarseLocationPermission : PermissionHandler {
    override fun getPermissions(): ArrayList<String> = permissionList(
        "android.permission.ACCESS_COARSE_LOCATION",
    )


    override fun openSettings(context: Context) = openSettingsFor(context)
    override fun requestPermission(
        activity: AppCompatActivity,
        showSettings: Boolean,
        listener: (Boolean) -> Unit
    ) = requestPermissionFor(activity, showSettings, listener)
}

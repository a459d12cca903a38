/*
 * Helpers for runtime permissions: building a permission list, opening this app's settings page,
 * and running a PermissionRequester for a handler in one call.
 */
package app.permission.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import app.permission.PermissionHandler
import app.permission.PermissionRequester

fun permissionList(vararg permissions: String): ArrayList<String> = arrayListOf(*permissions)

/** Opens this app's page in the system settings, where its permissions are granted. */
fun openSettingsFor(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
    // The context may not be an activity, and starting an activity from such a context needs a new
    // task.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}

fun PermissionHandler.requestPermissionFor(
    activity: AppCompatActivity,
    showSettings: Boolean,
    listener: (Boolean) -> Unit
) = PermissionRequester(activity, this, listener, showSettings)()

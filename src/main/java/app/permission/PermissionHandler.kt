package app.permission

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/**
 * One permission group: names to check, a settings screen, and a request flow.
 */
interface PermissionHandler {
    fun getPermissions(): ArrayList<String>
    fun openSettings(context: Context)
    fun requestPermission(activity: AppCompatActivity, showSettings: Boolean, listener: (Boolean) -> Unit)
}

/** Requests the handler's permissions without offering the settings screen on refusal. */
fun PermissionHandler.requestPermission(activity: AppCompatActivity, listener: (Boolean) -> Unit) =
    requestPermission(activity, false, listener)

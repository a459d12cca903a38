/*
 * Asks for microphone recording as a one-entry list holding RECORD_AUDIO. Settings and request
 * calls are forwarded untouched to the shared support functions, along with the caller's
 * showSettings flag and listener.
 */
package app.permission.impl

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.permission.PermissionHandler
import app.permission.support.openSettingsFor
import app.permission.support.permissionList
import app.permission.support.requestPermissionFor

class RecordAudioPermission : PermissionHandler {
    override fun getPermissions(): ArrayList<String> = permissionList("android.permission.RECORD_AUDIO")
    override fun openSettings(context: Context) = openSettingsFor(context)
    override fun requestPermission(
        activity: AppCompatActivity,
        showSettings: Boolean,
        listener: (Boolean) -> Unit
    ) = requestPermissionFor(activity, showSettings, listener)
}

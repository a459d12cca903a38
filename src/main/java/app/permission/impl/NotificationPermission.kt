/*
 * Handles notification access by reading whether the app's notifications are enabled, rather than
 * issuing a runtime request. Its list holds the plain name "Notification", which requestPermission
 * never reads. A refusal reports false to the listener and then shows a CommonDialog. When
 * showSettings is set, its confirm button opens this app's notification settings page through
 * openSettings.
 */
package app.permission.impl

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import app.dialog.CommonDialog
import app.permission.PermissionHandler
import app.permission.support.permissionList

class NotificationPermission : PermissionHandler {
    override fun getPermissions(): ArrayList<String> = permissionList("Notification")

    override fun openSettings(context: Context) {
        val intent = Intent()
        // From API 26, the package is passed in the standard extra. Below that level, the same
        // action carries app_package and app_uid extras instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra("app_package", context.packageName)
            intent.putExtra("app_uid", context.applicationInfo.uid)
        }
        // The new-task flag lets startActivity be called when the context is not an Activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    override fun requestPermission(
        activity: AppCompatActivity,
        showSettings: Boolean,
        listener: (Boolean) -> Unit
    ) {
        val isGranted: Boolean = NotificationManagerCompat.from(activity).areNotificationsEnabled()
        listener(isGranted)
        if (!isGranted) {
            val builder = CommonDialog.Builder(activity)
            builder.setTitle("授权提示")
            builder.setContent("获取通知权限需要您的准许")
            builder.setConfirmListener {
                it.dismissDialog()
                if (showSettings) openSettings(activity)
            }
            builder.show()
        }
    }

}

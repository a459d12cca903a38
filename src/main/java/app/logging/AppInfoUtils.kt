/*
 * Reads the running app's own label, version name and version code, each through its own
 * PackageManager lookup of the context's package name with no flags. A NameNotFoundException is
 * swallowed and becomes a neutral value: an empty string for the label and version name, and zero
 * for the code.
 */
package app.logging

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppInfoUtils {

    fun getAppName(context: Context): String {
        val packageManager = context.packageManager
        var applicationName = ""
        try {
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            applicationName = packageInfo.applicationInfo.loadLabel(packageManager).toString()
        } catch (ignore: PackageManager.NameNotFoundException) {
        }
        return applicationName
    }

    fun getVersionName(context: Context): String {
        val packageManager = context.packageManager
        return try {
            val pInfo = packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    fun getVersionCode(context: Context): Long {
        val packageManager = context.packageManager
        return try {
            val pInfo = packageManager.getPackageInfo(context.packageName, 0)
            // From API 28 the long version code is read. Older levels widen the int version code
            // to Long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                pInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
            0L
        }
    }

}

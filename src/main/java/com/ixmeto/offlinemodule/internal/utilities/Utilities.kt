/*
 * Builds a version label: a fixed "1.0.0", then the app's package name and
 * OfflineModuleApp.serverUrl in parentheses.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.content.Context
import com.ixmeto.offlinemodule.OfflineModuleApp

fun offlineLibraryVersion(context: Context): String = "1.0.0 (${context.packageName}, ${OfflineModuleApp.serverUrl})"

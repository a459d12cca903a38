/*
 * Two top-level share functions, each taking a type string and a bitmap Uri.
 */
package app.share

import android.net.Uri

fun shareToPlatform(type: String, bitmapUri: Uri) {
}

fun shareToApp(type: String, bitmapUri: Uri) {
}

/* Stand-in for PictureSelector's media types (see PictureSelector.kt). */
package com.luck.picture.lib.config

object PictureMimeType {
    @JvmStatic
    fun ofAll() = 0

    @JvmStatic
    fun ofImage() = 1

    @JvmStatic
    fun ofVideo() = 2

    @JvmStatic
    fun isHasVideo(mimeType: String?) = mimeType?.startsWith("video") == true
}

object CustomCameraType {
    const val BUTTON_STATE_BOTH = 259
}

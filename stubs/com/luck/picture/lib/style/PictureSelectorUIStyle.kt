/* Stand-in for PictureSelector's UI style (see PictureSelector.kt); the system pickers keep their own look. */
package com.luck.picture.lib.style

class PictureSelectorUIStyle private constructor() {
    companion object {
        @JvmStatic
        fun ofNewStyle() = PictureSelectorUIStyle()
    }
}

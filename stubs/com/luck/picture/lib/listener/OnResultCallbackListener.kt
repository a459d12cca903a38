/* Stand-in for PictureSelector's result listener (see PictureSelector.kt). */
package com.luck.picture.lib.listener

interface OnResultCallbackListener<T> {
    fun onResult(result: List<T>?)
    fun onCancel()
}

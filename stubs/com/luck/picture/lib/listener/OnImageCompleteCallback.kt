/* Stand-in for PictureSelector's preview loading callback (see PictureSelector.kt). */
package com.luck.picture.lib.listener

interface OnImageCompleteCallback {
    fun onShowLoading()
    fun onHideLoading()
}

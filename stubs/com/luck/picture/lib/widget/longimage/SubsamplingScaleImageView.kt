/*
 * Stand-in for PictureSelector's long-image view (see PictureSelector.kt): shows the whole bitmap,
 * scaled to the view's width, and keeps the zoom settings it is given.
 */
package com.luck.picture.lib.widget.longimage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.widget.ImageView

class SubsamplingScaleImageView(context: Context) : ImageView(context) {
    var quickScaleEnabled = false
    var zoomEnabled = false
    var doubleTapZoomDuration = 0
    var minimumScaleType = 0
    var doubleTapZoomDpi = 0

    fun setImage(image: ImageSource, previewSource: ImageSource?, state: ImageViewState?) {
        scaleType = ScaleType.FIT_START
        setImageBitmap(image.bitmap)
    }
}

class ImageSource private constructor(internal val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun bitmap(bitmap: Bitmap) = ImageSource(bitmap)
    }
}

class ImageViewState(val scale: Float, val center: PointF, val orientation: Int)

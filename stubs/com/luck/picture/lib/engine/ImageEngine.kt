/* Stand-in for PictureSelector's image engine interface (see PictureSelector.kt). */
package com.luck.picture.lib.engine

import android.content.Context
import android.widget.ImageView
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

interface ImageEngine {
    fun loadImage(context: Context, url: String, imageView: ImageView)

    fun loadImage(
        context: Context, url: String, imageView: ImageView,
        longImageView: SubsamplingScaleImageView, callback: OnImageCompleteCallback?
    )

    fun loadAsGifImage(context: Context, url: String, imageView: ImageView)

    fun loadGridImage(context: Context, url: String, imageView: ImageView)

    fun loadFolderImage(context: Context, url: String, imageView: ImageView)
}

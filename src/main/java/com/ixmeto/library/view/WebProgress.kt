package com.ixmeto.library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A thin page-load progress bar drawn across the top of the page.
 */
class WebProgress @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** True while a load is being shown. */
    var showing = false

    /** 0 = idle, 1 = loading, 2 = finished. */
    var state = 0

    /** The drawn progress, 0 to 100. */
    var currentProgress = 0f

    private val paint = Paint().apply { color = Color.parseColor("#FF1E88E5") }

    fun setWebProgress(progress: Int) {
        showing = true
        state = if (progress >= 100) 2 else 1
        currentProgress = progress.coerceIn(0, 100).toFloat()
        visibility = VISIBLE
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width * currentProgress / 100f, height.toFloat(), paint)
    }
}

/*
 * Draws the current percentage as white text just inside the end of the filled part of a
 * ProgressBar. setProgress recomputes the ratio and text before the base class stores the value,
 * and onDraw then measures that text to place it.
 */
package com.ixmeto.library.upgrade

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ProgressBar

class XsVersionProgressBar : ProgressBar {
    private var progressRatio: Float = 0f
    private var textPaint: Paint = Paint()
    private var progressText: String = "0%"
    var rect: Rect = Rect()

    init {
        textPaint.isAntiAlias = true
        textPaint.color = Color.WHITE
    }

    constructor(context: Context?) : super(context) {
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    }

    private fun setText(progress: Int) {
        // Float division keeps the fraction, so 25 of max 50 gives 0.5 and the text "50%".
        progressRatio = progress * 1.0f / max
        progressText = "${(progressRatio * 100).toInt()}%"
    }

    @Synchronized
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        textPaint.getTextBounds(progressText,0,progressText.length,rect)
        // Puts the text's right edge 35 px left of the fill's end; at low progress x becomes
        // negative.
        val x : Int =  (width * progressRatio).toInt() - rect.right - 35
        val y : Int =  (height * 0.8).toInt()
        textPaint.textSize = height * 0.8f
        canvas.drawText(progressText,"${x}".toFloat(),"${y}".toFloat(),textPaint)
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        setText(progress)
        super.setProgress(progress)
    }
}

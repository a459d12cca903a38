/*
 * Draws a loading indicator: the app's launcher icon clipped to a round shape, a thin ring around
 * it, and a small dot that travels along the ring. A java.util.Timer thread sends an empty message
 * every 15 ms to a handler on the main looper. The handler advances the angle, recomputes the
 * dot's centre and invalidates, so the view's state only changes on the main thread. Visibility
 * changes start or stop the timer through post, and detaching stops it. Most sizes come from
 * measuredWidth, so the drawing is laid out for a square view.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.ixmeto.library.R
import java.util.Timer
import java.util.TimerTask
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 一个loading状态
 */
class TinyAppLoading : View {
    
    /**
     * Centre of the orbiting dot. Both start at zero, which onMeasure treats as not yet placed.
     */
    private var pointerX = 0F
    private var pointerY = 0F
    /**
     * Dot angle in radians, measured from the ring's rightmost point and grown by PI/90 each tick.
     * Because screen y grows downward, the dot moves clockwise.
     */
    private var angle = 0.0
    private var timer: Timer? = null
    private var running = false

    private val outerPaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 6F
            isAntiAlias = true
            color = ContextCompat.getColor(
                context,
                R.color.color_ebeced,
            )
        }
    }

    private val pointerPaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
            color = ContextCompat.getColor(
                context,
                R.color.color_indicator,
            )
        }
    }

    private val iconPaint: Paint by lazy {
        Paint().apply {
            style = Paint.Style.FILL_AND_STROKE
            isAntiAlias = true
        }
    }

    private val iconScale = 0.9F
    /**
     * Built once, on the first draw, from the measured width at that moment, so a later size
     * change keeps the old icon size. For a 100-pixel-wide view the bitmap is 90 by 90.
     */
    private val icon: Bitmap by lazy {
        val width = (measuredWidth * iconScale).toInt()
        val height = (measuredWidth * iconScale).toInt()
        // 获取drawable
        val packageManager = context.packageManager
        val drawable = packageManager.getApplicationInfo(context.packageName, 0)
            .loadIcon(packageManager)
        val bitmap = if (drawable is BitmapDrawable) {
            if (width == drawable.intrinsicWidth && height == drawable.intrinsicHeight) {
                drawable.bitmap
            } else {
                Bitmap.createScaledBitmap(drawable.bitmap, width, height, true)
            }
        } else {
            // 处理图标不支持转化成bitmap的场景，并非所有图标都支持转化成bitmap,比如MIUI的图标大部分都不支持
            val bounds = drawable.bounds
            // Other drawables are rendered into a new bitmap at the target size. Their original
            // bounds are saved first and set back afterwards, so the drawable's bounds end as they
            // began.
            val oldL = bounds.left
            val oldT = bounds.top
            val oldR = bounds.right
            val oldB = bounds.bottom
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(Canvas(bmp))
            drawable.setBounds(oldL, oldT, oldR, oldB)
            bmp
        }

        // The BitmapShader paints the icon only where the path covers, so everything outside the
        // rounded rectangle stays transparent.
        val roundedBitmap =
            Bitmap.createBitmap(
                bitmap.width,
                bitmap.height, Bitmap.Config.ARGB_8888
            )
        val canvas = Canvas(roundedBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(
            bitmap,
            Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
        )
        canvas.drawPath(Path().apply {
            // For a 90-pixel icon the rectangle runs from 9 to 81, a 72-pixel square. Every corner
            // radius is 81, more than half that side, so the corners meet and the visible icon is
            // round, centred at 45.
            addRoundRect(
                RectF(
                    roundedBitmap.width * (1 - iconScale),
                    roundedBitmap.width * (1 - iconScale),
                    roundedBitmap.width * iconScale,
                    roundedBitmap.height * iconScale
                ),
                floatArrayOf(
                    roundedBitmap.width * iconScale,
                    roundedBitmap.width * iconScale,
                    roundedBitmap.width * iconScale,
                    roundedBitmap.width * iconScale,
                    roundedBitmap.width * iconScale,
                    roundedBitmap.width * iconScale,
                    roundedBitmap.width * iconScale,
                    roundedBitmap.width * iconScale
                ),
                Path.Direction.CW
            )
        }, paint)

        roundedBitmap
    }
    
    /**
     * Ring radius: 45 for a 100-pixel-wide view, with the ring centred at 50, the same point as
     * the round icon drawn at offset 5.
     */
    private val circleRadius: Float
        get() = measuredWidth * 0.45F

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    
    constructor(context: Context) : super(context)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.run {
            drawBitmap(
                icon,
                (measuredWidth * (1 - iconScale)) / 2,
                (height * (1 - iconScale)) / 2,
                iconPaint
            )
            drawCircle(measuredWidth * 0.5F, height * 0.5F, circleRadius, outerPaint)
            drawCircle(pointerX, pointerY, measuredWidth * 0.05F, pointerPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        /**
         * 不考虑宽高相等非正方形的场景
         * */
        if (pointerX == 0F || pointerY == 0F) {
            // Until the handler first moves the dot, it sits at the ring's leftmost point (0.05 ×
            // width, 0.5 × width). That width comes from the width spec's size, not from the
            // measured width.
            val width = MeasureSpec.getSize(widthMeasureSpec).toFloat()
            pointerX = width * 0.05F
            pointerY = width * 0.5F
            
        }
    }
    
    /**
     * Receives the messages the timer thread sends and handles them on the main thread, so the
     * fields and invalidate are only touched there.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Two degrees per 15 ms tick, so a full orbit takes 180 ticks, about 2.7 seconds if
            // the timer keeps pace.
            angle += PI / 90.0
            pointerX = (measuredWidth / 2 + cos(angle) * circleRadius).toFloat()
            pointerY = (measuredHeight / 2 + sin(angle) * circleRadius).toFloat()
            invalidate()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE) {
            // The running flag skips a start while a timer is already going. Posting defers the
            // start until the current dispatch has finished.
            if (!running) {
                post {
                    startAnimation()
                }
            }
        } else {
            post {
                stopAnimation()
            }
        }
    }

    /** A view leaving its window gets no visibility change, so its timer stops here; attaching again restarts it. */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    /**
     * A cancelled Timer cannot schedule again, so each start cancels any earlier timer and creates
     * a new one.
     */
    private fun startAnimation() {
        running = true
        timer?.cancel()
        timer = Timer()
        timer?.schedule(object : TimerTask(){
            override fun run() {
                handler.sendEmptyMessage(0)
            }
        }, 0L, 15L)
    }

    private fun stopAnimation() {
        running = false
        timer?.cancel()
        timer = null
        // Clearing queued messages keeps ticks the timer thread already sent from moving the dot
        // after the stop.
        handler.removeCallbacksAndMessages(null)
    }
}

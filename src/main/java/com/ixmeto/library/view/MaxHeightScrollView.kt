/*
 * A ScrollView whose measured height can be capped at a pixel limit taken from the max_height XML
 * attribute. The constructors that receive attributes read that limit, except in edit mode.
 * onMeasure then replaces the parent's height spec with an AT_MOST spec of the limit whenever the
 * limit is positive.
 */
package com.ixmeto.library.view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.ScrollView
import androidx.annotation.RequiresApi
import com.ixmeto.library.R

class MaxHeightScrollView: ScrollView {
    /**
     * Height limit in pixels. Zero or less leaves the parent's height spec unchanged, and the
     * value stays zero when max_height is absent.
     */
    var  maxHeight = 0

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (!isInEditMode) {
            init(context, attrs)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {
        if (!isInEditMode) {
            init(context, attrs)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        if (!isInEditMode) {
            init(context, attrs)
        }
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(
                attrs,
                R.styleable.MaxHeightScrollView,
            )
            maxHeight = a.getDimensionPixelSize(
                R.styleable.MaxHeightScrollView_max_height, maxHeight)
            a.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With a limit of 400, the content may measure up to 400 pixels, and the parent's own
        // height spec is not consulted in that case.
        val h = if (maxHeight > 0) {
            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
        } else {
            heightMeasureSpec
        }
        super.onMeasure(widthMeasureSpec, h)
    }

}

/*
 * A RecyclerView that sets itself up with a vertical LinearLayoutManager. setTextColor writes the
 * color into the current adapter, so a JsonViewerAdapter must already be set, or the cast throws.
 */
package com.ixmeto.debug.jsonview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.library.view.jsonview.adapter.JsonViewerAdapter

class JsonRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    init {
        // LinearLayoutManager(context) lays rows out vertically by default, so callers never need
        // to supply a layout manager.
        layoutManager = LinearLayoutManager(context)
    }

    /**
     * 设置文字颜色
     * @param textColor 文字颜色值，例如 Color.WHITE
     */
    fun setTextColor(textColor: Int) {
        (adapter as JsonViewerAdapter).color = textColor
    }
}

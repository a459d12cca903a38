/*
 * Hosts four debug panels built from one DebugSession and shows one at a time in a container view.
 * A horizontal row of buttons, one per DebugFunction value, calls showLayout, which swaps the
 * container's child and points curLayout at the chosen panel. The clear, top and bottom buttons
 * act on whatever curLayout holds when tapped. The hide button calls the owner's dismiss callback.
 */
package app.debug.panel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.normetra.session.DebugSession
import com.ixlelin.stock.android.R.id as ViewIds
import com.ixlelin.stock.android.R.layout as LayoutIds
import app.logging.DisplayUtils
import app.debug.panel.LogPanel
import app.debug.panel.NetworkPanel
import app.debug.panel.PerformancePanel

/**
 * Debug panel.
 * it is divide to several section.
 */
internal class DebugPanel2(context: Context, debugEntity: DebugSession, dismissListener: () -> Unit) :
    RelativeLayout(context) {

    /**
     * All four panels are built once and kept, so returning to a function reuses the same view.
     */
    private val logLayout: LogPanel = LogPanel(context, debugEntity.logElements)
    private val performanceLayout: PerformancePanel = PerformancePanel(context, debugEntity.performance)
    private val networkLayout: NetworkPanel = NetworkPanel(context, debugEntity.netElements)
    private val storageLayout: StorageLayout = StorageLayout(
        context,
        debugEntity.storageElements
    )

    /**
     * Set by the showLayout(LOG) call in init before any button can be tapped, so the action
     * handlers never read it uninitialized.
     */
    private lateinit var curLayout: DebugPanel

    init {
        inflate(context, LayoutIds.layout_debug_panel, this)
        findViewById<RecyclerView>(ViewIds.rv_debug_fun_list).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false).apply {
                // Overrides the orientation passed to the constructor, so the function row scrolls
                // horizontally.
                orientation = LinearLayoutManager.HORIZONTAL
            }
            adapter = FunctionAdapter(DebugFunction.values()).apply {
                // Must be set here, because the adapter's listener is lateinit and is read on
                // every item tap.
                listener = this@DebugPanel2::showLayout
            }
        }
        showLayout(DebugFunction.LOG)
        findViewById<TextView>(ViewIds.tv_panel_hidden).setOnClickListener {
            dismissListener.invoke()
        }
    }

    private fun showLayout(function: DebugFunction) {
        findViewById<FrameLayout>(ViewIds.view_container).apply {
            // Detaching the old panel first leaves one child in the container and lets the same
            // panel be added again when its button is tapped twice.
            this.removeAllViews()
            curLayout = when (function) {
                DebugFunction.LOG -> logLayout
                DebugFunction.PERFORMANCE -> performanceLayout
                DebugFunction.NETWORK -> networkLayout
                DebugFunction.STORAGE -> storageLayout
            }
            // -1 for width and height means MATCH_PARENT.
            addView(curLayout, -1, -1)
        }
        findViewById<TextView>(ViewIds.tv_panel_clear).setOnClickListener {
            curLayout.clear()
        }
        findViewById<TextView>(ViewIds.tv_panel_top).setOnClickListener {
            curLayout.scrollToTop()
        }

        findViewById<TextView>(ViewIds.tv_panel_bottom).setOnClickListener {
            curLayout.scrollToBottom()
        }
    }

    // debug function.Log,Performance,Network,Storage
    enum class DebugFunction(val title: String) {
        /**
         * Declaration order sets the button order, and each title is the text shown on its button.
         */
        LOG("日志"), PERFORMANCE("性能"), NETWORK("网络"), STORAGE("存储")
    }

    /**
     * the function adapter of debug panel
     */
    inner class FunctionAdapter(private val functions: Array<DebugFunction>) :
        RecyclerView.Adapter<FunctionAdapter.FunctionViewHolder>() {
        lateinit var listener: (DebugFunction) -> Unit

        override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): FunctionViewHolder {
            val view = LayoutInflater.from(context).inflate(LayoutIds.layout_debug_fun_item, parent, false)
            // Integer division gives each item an equal share of the screen width, e.g. 1080 px /
            // 4 functions = 270 px.
            view.layoutParams = ViewGroup.LayoutParams(DisplayUtils.getScreenWidth(context) / functions.size, -1)
            return FunctionViewHolder(view)
        }

        override fun onBindViewHolder(holder: FunctionViewHolder, position: Int) {
            val function = functions[position]
            holder.label.text = function.title
            holder.label.setOnClickListener {
                listener.invoke(function)
            }
        }

        override fun getItemCount(): Int {
            return functions.size
        }

        inner class FunctionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * The item layout's root must be a TextView, or this cast throws.
             */
            val label: TextView = itemView as TextView
        }
    }

}

/*
 * Shows the fields of one `PerformanceElement` as "name:value" lines, one row each, with every row
 * tinted in a single fixed colour. The lines are parsed once from the element's `toString` text in
 * `init`, and the list is never changed after that. Scrolling does nothing, and `clear()` only
 * shows a toast. Tapping a row copies that line to the clipboard.
 */
package app.debug.panel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlelin.stock.android.R.id as ViewIds
import com.ixlelin.stock.android.R.layout as LayoutIds
import app.normetra.session.DebugSession
import app.logging.ToastAction
import app.util.runOnMainThread

class PerformancePanel(mContext: Context, performance: DebugSession.PerformanceElement) : DebugPanel(mContext) {

    init {
        val recycleView = RecyclerView(context)
        addView(recycleView, -1, -1)
        // One "name:value" line per metric
        val performances = performance.toString()
                .replace("Performance => ", "")
                .replace(" ", "")
                .replaceFirst("\n", "")
                .split("\n")
        // The text starts as "\nPerformance => url:x\n               dns:y..."; dropping the
        // prefix, removing every space and then the leading newline leaves "url:x\ndns:y...", so
        // the split gives 10 lines, one per field. Spaces inside the values are removed as well.
        val adapter = PerformanceAdapter(performances)
        recycleView.layoutManager = LinearLayoutManager(context)
        recycleView.adapter = adapter
    }

    override fun scrollToBottom() {
        // do nothing
    }

    override fun clear() {
        // This panel's list is built once in `init`, so clearing only shows a toast and leaves the
        // rows in place.
        runOnMainThread(ToastAction(context,"无法清除数据"))
    }

    override fun scrollToTop() {
        // do nothing
    }

    inner class PerformanceAdapter(var performances: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val logItemView = LayoutInflater.from(context).inflate(LayoutIds.layout_log_item, parent, false)
            return PerformanceViewHolder(logItemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val performanceViewHolder = holder as PerformanceViewHolder
            val log = performances[position]
            performanceViewHolder.textView.text = log
            performanceViewHolder.textView.setTextColor(Color.parseColor("#6467f0"))
            // The listener captures this row's text, so a recycled holder copies the line it is
            // currently showing.
            performanceViewHolder.itemLayout.setOnClickListener { copyLine(this@PerformancePanel, log) }
        }

        /**
         * Follows the same clipboard null check and toast flow as copying a log entry.
         */
        private fun copyLine(logPanel: PerformancePanel, log: String) {
            val context = logPanel.context
            if (context.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
                val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cmb.setPrimaryClip(ClipData.newPlainText("示例应用", log))
                runOnMainThread(ToastAction(context, "复制成功"))
            } else {
                runOnMainThread(ToastAction(context, "获取剪切板管理器失败"))
            }
        }


        override fun getItemCount(): Int {
            return performances.size
        }

        inner class PerformanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemLayout: View = itemView
            val textView: TextView = itemView.findViewById(ViewIds.tv_log)
        }
    }

}

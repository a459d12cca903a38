/*
 * Shows log entries in a RecyclerView, where each row holds a JSON viewer of the entry's content,
 * a copy button, and text and background colours picked from the entry's type string. The panel,
 * its adapter and the caller all share the one mutable list passed in, so `clear()` empties the
 * caller's list as well and then asks the adapter to redraw. The layout manager stacks from the
 * end, so a short list sits at the bottom of the panel. Copying puts the content on the clipboard
 * and posts a toast through `runOnMainThread`.
 */
package app.debug.panel

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.library.view.jsonview.adapter.JsonViewerAdapter
import com.ixlelin.stock.android.R.id as ViewIds
import com.ixlelin.stock.android.R.layout as LayoutIds
import app.normetra.session.DebugSession.LogElement
import app.logging.ToastAction
import app.util.runOnMainThread
import com.ixmeto.debug.jsonview.JsonRecyclerView

@SuppressLint("ViewConstructor")
class LogPanel(
    mContext: Context,
    val logs: MutableList<LogElement>
) : DebugPanel(mContext) {
    val recyclerView = RecyclerView(context)
    /**
     * The adapter gets the same list object as `logs`, so any change made through the panel is
     * seen by the adapter on its next redraw.
     */
    val adapter = LogAdapter(logs)

    init {
        // The two -1 values are `MATCH_PARENT`, so the list fills the panel in both directions.
        addView(recyclerView, -1, -1)
        val layoutManager = LinearLayoutManager(context)
        // Rows fill from the bottom edge, so with few entries the last one sits at the bottom
        // rather than leaving empty space below it.
        layoutManager.stackFromEnd = true
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    override fun scrollToBottom() {
        // The last index is the item count minus one, so with 5 logs this scrolls to position 4.
        recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    override fun clear() {
        // RecyclerView cannot see this change to the list by itself, so without the notify call it
        // would keep showing the removed rows.
        logs.clear()
        adapter.notifyDataSetChanged()
    }

    override fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    inner class LogAdapter(val logs: List<LogElement>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(context)
            return LogViewHolder(inflater.inflate(LayoutIds.layout_log_detail_item, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val logViewHolder = holder as LogViewHolder
            val log = logs[position]
            // Holders are recycled, so the listener is set again on every bind to capture this
            // position's entry rather than a previous one.
            logViewHolder.copyButton.setOnClickListener { copyLog(this@LogPanel, log) }

            // A new viewer adapter is built from the entry's content on each bind.
            logViewHolder.jsonView.adapter = JsonViewerAdapter(log.content, true)

            // 设置日志级别字体颜色
            val level = when(log.type) {
                "log" -> LogLevel.LOG
                "info" -> LogLevel.INFO
                "warn" -> LogLevel.WARN
                "debug" -> LogLevel.DEBUG
                "error" -> LogLevel.ERROR
                else -> LogLevel.LOG
            }
            // Unknown type strings fall back to `LOG`; only "warn" and "error" get their own
            // background, so a "debug" entry gets `DEBUG` text colour on the `NORMAL` background.
            val levelColor = level.color
            val levelBackground = when(log.type) {
                "warn" -> LevelBackground.WARN
                "error" -> LevelBackground.ERROR
                else -> LevelBackground.NORMAL
            }
            val backgroundColor = levelBackground.color

            // Both colours are set on every bind so a recycled row does not keep the colours of
            // the entry it showed before.
            logViewHolder.jsonView.setTextColor(levelColor)

            // 设置日志级别背景颜色
            logViewHolder.itemLayout.setBackgroundColor(backgroundColor)
        }

        private fun copyLog(logPanel: LogPanel, log: LogElement) {
            val context = logPanel.context
            val content = log.content
            // The clipboard service is checked for null before the cast, and each branch ends in a
            // toast.
            if (context.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
                val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cmb.setPrimaryClip(ClipData.newPlainText("示例应用", content))
                runOnMainThread(ToastAction(context, "复制成功"))
            } else {
                runOnMainThread(ToastAction(context, "获取剪切板管理器失败"))
            }
        }

        override fun getItemCount(): Int {
            return logs.size
        }

        /**
         * Looks up the JSON viewer and copy button by view id inside the inflated row layout.
         */
        inner class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemLayout: View = itemView
            val jsonView: JsonRecyclerView = itemView.findViewById(ViewIds.rv_json)
            val copyButton: ImageView = itemView.findViewById(ViewIds.iv_copy)
        }

    }
}

/*
 * Lists storage entries as key/value rows, one storage type at a time. The full list stays in
 * storages. Each tab pick rebuilds the adapter's list by filtering on the tab's text, puts a
 * header row first, and notifies the adapter. Tapping a row copies its value to the clipboard.
 * Clear only shows a toast, while top and bottom scroll the list.
 */
package app.debug.panel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.normetra.session.DebugSession.StorageElement
import com.ixlelin.stock.android.R.id as ViewIds
import com.ixlelin.stock.android.R.layout as LayoutIds
import app.logging.ToastAction

/**
 * H5 存储界面
 */
internal class StorageLayout constructor(context: Context, val storages: List<StorageElement>) : DebugPanel(context) {

    private val recyclerView: RecyclerView = RecyclerView(context)
    /**
     * Starts empty, and init fills it with the cookie rows.
     */
    private val adapter: EntryAdapter = EntryAdapter(ArrayList())

    init {
        orientation = VERTICAL
        // TabBar registers its listener after adding its tabs, so selecting the first tab fires no
        // callback, and this filter supplies the first view.
        adapter.items = storages.filter { it.type == "cookie" }.toMutableList().apply {
            // Index 0 is always a header row, so the list is never empty.
            add(0, headerEntity())
        }
        adapter.notifyDataSetChanged()
        recyclerView.run {
            layoutManager = LinearLayoutManager(context)
            adapter = this@StorageLayout.adapter
        }
        // The tab text is used as the storage type, so these titles must match the type values of
        // the elements.
        TabBar(context, listOf("cookie", "localStorage", "session")) {
            adapter.items = storages.filter { e -> e.type == it }.toMutableList().apply {
                add(0, StorageElement(it, "Key", "Value"))
            }
            adapter.notifyDataSetChanged()
        }.also {
            // Added before the recycler, so the vertical orientation places the tabs above the
            // list.
            addView(it)
            addView(recyclerView)
        }
    }

    private fun headerEntity(): StorageElement {
        return StorageElement("cookie", "Key", "Value")
    }

    override fun scrollToBottom() {
        // The header row keeps itemCount at 1 or more, so this position is never below 0. With
        // only the header it scrolls to 0.
        recyclerView.scrollToPosition(adapter.itemCount - 1)
    }

    override fun clear() {
        // Storage entries are never removed here, and the toast runs on the main thread.
        app.util.runOnMainThread(ToastAction(context, "无法清除数据"))
    }

    override fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    inner class EntryAdapter(var items: List<StorageElement>) :
        RecyclerView.Adapter<EntryAdapter.EntryViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): EntryViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(LayoutIds.layout_log_kv_item, parent, false)
            return EntryViewHolder(view)
        }

        override fun onBindViewHolder(holder: EntryViewHolder, position: Int) {
            val log = items[position]
            holder.keyView.text = log.name
            holder.valueView.text = log.value
            holder.container.setOnClickListener {
                // The whole row is the click target.
                copyToClipboard(this@StorageLayout, log, it)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        private fun copyToClipboard(storageLayout: StorageLayout, log: StorageElement, view: View) {
            val content = log.value
            // Looks up the clipboard service twice: once for the null check and once for the cast.
            // Each branch posts its toast to the main thread.
            storageLayout.context.run {

                // 判断剪切板服务是否存在
                if (null != getSystemService(Context.CLIPBOARD_SERVICE)) {

                    val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // 将值设置到剪切板中
                    cmb.setPrimaryClip(ClipData.newPlainText("示例商店", content))
                    app.util.runOnMainThread(ToastAction(this, "复制成功"))
                } else {
                    app.util.runOnMainThread(ToastAction(this, "获取剪切板管理器失败"))
                }
            }
        }

        // 条目的 viewHolder 类
        inner class EntryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val container = itemView
            val keyView: TextView = itemView.findViewById<TextView>(ViewIds.tv_key)
            val valueView: TextView = itemView.findViewById<TextView>(ViewIds.tv_value)
        }

    }


}

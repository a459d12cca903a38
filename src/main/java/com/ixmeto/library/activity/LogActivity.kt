/*
 * Shows log entries in a list that opens at its last entry. A search box, a switch choosing
 * between XsLogger.filterLogs and XsLogger.readSystemLog, and two icons jump to the top or bottom.
 * The view binding is built lazily from activity_log on first access, and createContentView
 * returns its root. onCreate wires the adapter, layout manager and listeners; text edits and
 * switch toggles both replace the adapter's whole list and then move to the last row. Tapping a
 * row copies that entry's full message to the clipboard.
 */
package com.ixmeto.library.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.library.R
import app.base.BaseActivity
import ui.binding.PreviewBinding
import app.logging.LogEntry
import app.logging.LogLevel
import app.logging.ToastAction
import app.logging.XsLogger
import com.ixmeto.library.view.XsToolBar

open class LogActivity : BaseActivity() {

    /**
     * Each findViewById result is checked, and a missing id throws NullPointerException naming the
     * view, so a layout mismatch fails on first binding access. The root must also be a
     * LinearLayoutCompat, or the cast throws.
     */
    private val binding: PreviewBinding by lazy {
        val view = layoutInflater.inflate(R.layout.activity_log, null, false)
        val searchInput = view.findViewById<AppCompatEditText>(R.id.et_log)
            ?: throw NullPointerException("Missing required view with ID: etLog")
        val leftIcon = view.findViewById<AppCompatImageView>(R.id.iv_bottom)
            ?: throw NullPointerException("Missing required view with ID: ivBottom")
        val rightIcon = view.findViewById<AppCompatImageView>(R.id.iv_top)
            ?: throw NullPointerException("Missing required view with ID: ivTop")
        val list = view.findViewById<RecyclerView>(R.id.rv_log)
            ?: throw NullPointerException("Missing required view with ID: rvLog")
        val toggle = view.findViewById<SwitchCompat>(R.id.sw_log)
            ?: throw NullPointerException("Missing required view with ID: swLog")
        val toolbar = view.findViewById<XsToolBar>(R.id.xsToolbar)
            ?: throw NullPointerException("Missing required view with ID: xsToolbar")
        PreviewBinding(
            view as LinearLayoutCompat,
            searchInput,
            leftIcon,
            rightIcon,
            list,
            toggle,
            toolbar
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.toolbar.setToolbarColor("#FFFFFF")
        binding.toolbar.setRefreshButtonVisibility(View.GONE)
        binding.toolbar.setTitle("原生日志")
        with(binding) {
            // Inside with(binding), list, searchInput, toggle and the icons refer to the binding's
            // properties.
            binding.toolbar.setOnClickBackListener(this@LogActivity::onBackClick)

            // The first list is whatever filterLogs returns for an empty query, which matches the
            // switch starting unchecked below.
            val adapter = LogAdapter(XsLogger.filterLogs(""))
            val lm = LinearLayoutManager(this@LogActivity, RecyclerView.VERTICAL, false)
            // stackFromEnd anchors content to the bottom, so a long list opens at its last entry.
            lm.stackFromEnd = true
            list.layoutManager = lm
            list.adapter = adapter

            searchInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // The switch state picks the source: checked calls readSystemLog with the
                    // query, unchecked calls filterLogs. Either way the list is replaced whole.
                    adapter.logs = if (binding.toggle.isChecked) {
                        XsLogger.readSystemLog(s.toString())
                    } else {
                        XsLogger.filterLogs(s.toString())
                    }
                    // A full refresh is needed because the list object itself was swapped, so
                    // there are no finer change events to report.
                    adapter.notifyDataSetChanged()
                    // adapter.itemCount returns logs.size, so the target index is the last row of the
                    // list just assigned.
                    lm.scrollToPositionWithOffset(adapter.itemCount - 1, Int.MIN_VALUE)
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

            })

            // The switch is set unchecked before its listener is attached, so this call never
            // reaches onFilterToggled.
            toggle.setChecked(false)
            toggle.setOnCheckedChangeListener { button, isChecked ->
                onFilterToggled(lm, adapter, button, isChecked)
            }
            // rightIcon jumps to row 0; leftIcon goes through onRefreshClick to the last row.
            rightIcon.setOnClickListener(this@LogActivity::scrollToTop)
            leftIcon.setOnClickListener { view -> onRefreshClick(lm, adapter, view) }
        }
    }

    override fun initView() {
    }

    override fun initData() {
    }

    /**
     * Reading binding.list forces the lazy binding to inflate if it has not been accessed yet.
     */
    override fun initListener() {
        binding.list
    }

    override fun isFullScreenStatusBar(): Boolean {
        return false
    }

    /**
     * logs is replaced whole, never changed in place. Callers reassign it and then call notifyDataSetChanged().
     */
    inner class LogAdapter(var logs: List<LogEntry>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@LogActivity)
                .inflate(R.layout.layout_log_item, parent, false)
            return LogViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val logItem = holder as LogViewHolder
            val log = logs[position]
            // Messages longer than 500 characters show only their first 500 followed by ten dots.
            // For example, a 1200-character message displays time, colon, 500 characters and the
            // dots, while the copy action still uses the full message.
            if (log.message.length > 500) {
                logItem.messageView.setText(log.time + ":" + log.message.substring(0, 500) + "..........")
            } else {
                logItem.messageView.setText(log.time + ":" + log.message)
            }

            // Used as an expression with no else, this when compiles only because it covers every
            // LogLevel value; each level maps to a fixed text color.
            logItem.messageView.setTextColor(
                when (log.level) {
                    LogLevel.D -> Color.parseColor("#343B54")
                    LogLevel.I -> Color.parseColor("#00007F")
                    LogLevel.W -> Color.parseColor("#C7AB1A")
                    LogLevel.E -> Color.parseColor("#7F0000")
                }
            )
            // A new click listener is created on each bind, capturing the entry now at this
            // position, so a recycled holder copies its current entry.
            logItem.itemRoot.setOnClickListener(copyLogText(log))
        }

        private fun copyLogText(log: LogEntry): View.OnClickListener {
            return View.OnClickListener { p1: View? ->
                val context: Context = this@LogActivity.applicationContext
                val text = log.message
                // If the system returns no clipboard service, a failure toast is shown instead of
                // attempting the cast; otherwise the untruncated message becomes the primary clip.
                if (context.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
                    val cmb: ClipboardManager =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clipData = ClipData.newPlainText("示例应用", text)
                    cmb.setPrimaryClip(clipData)
                    app.util.runOnMainThread(ToastAction(context, "复制成功"))
                } else {
                    app.util.runOnMainThread(ToastAction(context, "获取剪切板管理器失败"))
                }
            }
        }

        override fun getItemCount(): Int {
            return logs.size
        }

        inner class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemRoot: View = itemView
            /**
             * tv_log must exist in layout_log_item; a null lookup fails this non-null declaration
             * when the holder is created.
             */
            val messageView: TextView = itemView.findViewById<TextView>(R.id.tv_log)
        }
    }

    private fun scrollToTop(view: View) {
        binding.list.scrollToPosition(0)
    }

    private fun onBackClick(view: View) {
        finish()
    }

    /* 开关切换时清空搜索内容并重新加载日志 */
    private fun onFilterToggled(
        lm: LinearLayoutManager,
        adapter: LogAdapter,
        button: CompoundButton,
        isChecked: Boolean
    ) {
        // Clearing the text fires afterTextChanged, which already reloads the list for the new
        // switch state with an empty query before the reload below runs.
        binding.searchInput.setText("")
        val logs: List<LogEntry> =
            if (isChecked) {
                XsLogger.readSystemLog("")
            } else {
                XsLogger.filterLogs("")
            }
        // This scroll targets the last row of the list as it stands before logs is reassigned
        // below.
        lm.scrollToPositionWithOffset(adapter.itemCount - 1, Int.MIN_VALUE)
        adapter.logs = logs
        adapter.notifyDataSetChanged()
    }

    private fun onRefreshClick(lm: LinearLayoutManager, adapter: LogAdapter, view: View) {
        // stopScroll halts any running fling first, so it cannot carry the list away after the
        // jump to the last row.
        binding.list.stopScroll()
        lm.scrollToPositionWithOffset(adapter.itemCount - 1, Int.MIN_VALUE)
    }

    override fun createContentView(): View {
        // Returning the binding root inflates the layout here if the binding was not yet accessed.
        return binding.rootLayout
    }

}

/*
 * Shows one captured network call as a scrolling list of cards. initData reads the call from a
 * JSON intent extra into DebugSession.NetElement, flattens it into TitleItem and LabelItem rows,
 * and hands them to InfoAdapter. The adapter picks a view holder from each item's ItemType. It
 * shows label content either as a JSON tree or as plain text, and styles each row by its
 * BackgroundType so that consecutive rows join into one card. Each label row has a copy button
 * that puts its raw content on the clipboard.
 */
package com.ixmeto.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.logging.JsonUtils
import app.logging.XsLogger
import app.logging.ToastAction
import com.ixmeto.library.view.jsonview.adapter.JsonViewerAdapter
import app.core.h5debug.R
import ui.binding.ActivityDebugNetworkDetailBinding
import app.normetra.session.DebugSession
import app.util.runOnMainThread as postToMainThread
import com.google.gson.reflect.TypeToken
import com.ixmeto.debug.jsonview.JsonRecyclerView
import org.json.JSONObject

class DebugNetworkDetailActivity : BaseActivity() {

    /**
     * Common row type for the adapter; type() decides which view holder and layout a row gets.
     */
    interface ListItem {
        fun type(): ItemType
    }

    /**
     * Where a label row sits inside its card: TOP, CENTER and BOTTOM rows stack into one card,
     * while ALL is a card with a single row. onBindViewHolder turns each value into a background
     * drawable and padding.
     */
    enum class BackgroundType {
        TOP,
        CENTER,
        BOTTOM,
        ALL
    }

    /**
     * viewType is the integer getItemViewType hands to RecyclerView, and onCreateViewHolder maps
     * it back, so the two values must stay distinct.
     */
    enum class ItemType(val viewType: Int) {
        TITLE(0),
        LABEL(1)
    }

    class TitleItem(val title: String) : ListItem {
        override fun type(): ItemType = ItemType.TITLE
    }

    class LabelItem(val label: String, val content: String, val bgType: BackgroundType) : ListItem {
        override fun type(): ItemType = ItemType.LABEL
    }

    /**
     * Binds a fixed list built once in initData, so no change notifications are sent. It is an
     * inner class so it can inflate layouts with the activity and pass the activity to
     * copyToClipboard.
     */
    inner class InfoAdapter(private val items: ArrayList<ListItem>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                ItemType.TITLE.viewType -> {
                    TitleViewHolder(
                        LayoutInflater.from(this@DebugNetworkDetailActivity)
                            .inflate(R.layout.layout_info_title_item, parent, false)
                    )
                }

                ItemType.LABEL.viewType -> {
                    LabelViewHolder(
                        LayoutInflater.from(this@DebugNetworkDetailActivity)
                            .inflate(R.layout.layout_info_label_item, parent, false)
                    )
                }

                else -> {
                    // Any view type other than the two known ones falls back to the title layout.
                    TitleViewHolder(
                        LayoutInflater.from(this@DebugNetworkDetailActivity)
                            .inflate(R.layout.layout_info_title_item, parent, false)
                    )
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Dispatch is on the holder's class, and each branch casts the item at the same
            // position, relying on getItemViewType having chosen the holder from that same item.
            when (holder) {
                is TitleViewHolder -> {
                    val item = items[position] as TitleItem
                    holder.title.text = item.title
                    // Clearing and re-adding leaves the container with the title as its only
                    // child.
                    holder.container.removeAllViews()
                    holder.container.addView(holder.title)
                }

                is LabelViewHolder -> {
                    val labelBean = items[position] as LabelItem
                    holder.label.text = labelBean.label
                    // Content that parses as a JSON object is shown as a JSON tree
                    val isJson = try {
                        // Only a JSON object passes this check: an array, a bare value or an empty
                        // string throws and is shown as plain text, so "[1,2]" appears as text.
                        JSONObject(labelBean.content)
                        true
                    } catch (e: Exception) {
                        false
                    }
                    // Both visibilities are set in each branch because holders are recycled, and a
                    // holder last used for JSON must show its text view again.
                    if (isJson) {
                        holder.content.isVisible = false
                        holder.jsonContainer.isVisible = true
                        holder.jsonView.adapter = JsonViewerAdapter(labelBean.content, false)
                    } else {
                        holder.content.isVisible = true
                        holder.jsonContainer.isVisible = false
                        holder.content.text = labelBean.content
                    }
                    // The listener is replaced on every bind, so it captures the item now in this
                    // row rather than one from an earlier position of a recycled holder.
                    holder.copyButton.setOnClickListener { copyToClipboard(this@DebugNetworkDetailActivity, labelBean, it) }
                    // Padding is in pixels. A single-row card gets 45 at both ends; TOP keeps 45
                    // above and 15 below, CENTER 15 on both, BOTTOM 15 above and 45 below. A
                    // stacked card therefore has the larger inset only at its outer edges.
                    when (labelBean.bgType) {
                        BackgroundType.ALL -> {
                            holder.labelContainer.setBackgroundResource(R.drawable.bg_info_all)
                            holder.labelContainer.setPadding(30, 45, 30, 45)
                        }

                        BackgroundType.TOP -> {
                            holder.labelContainer.setBackgroundResource(R.drawable.bg_info_top)
                            holder.labelContainer.setPadding(30, 45, 30, 15)
                        }

                        BackgroundType.CENTER -> {
                            holder.labelContainer.setBackgroundResource(R.drawable.bg_info_center)
                            holder.labelContainer.setPadding(30, 15, 30, 15)
                        }

                        BackgroundType.BOTTOM -> {
                            holder.labelContainer.setBackgroundResource(R.drawable.bg_info_bottom)
                            holder.labelContainer.setPadding(30, 15, 30, 45)
                        }
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type().viewType
        }

        inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: AppCompatImageView = itemView.findViewById(R.id.tv_mini_program_info_icon)
            val title: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_title)
            val container: LinearLayout = itemView.findViewById(R.id.ll_mini_program_info_container)

            init {
                // The icon is hidden once, when the holder is created; binding never shows it.
                icon.isVisible = false
            }
        }

        inner class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val label: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_label)
            val content: AppCompatTextView = itemView.findViewById(R.id.tv_mini_program_info_content)
            val jsonView: JsonRecyclerView = itemView.findViewById(R.id.tv_mini_program_info_content_json)
            val jsonContainer: HorizontalScrollView =
                itemView.findViewById(R.id.tv_mini_program_info_content_json_container)
            val labelContainer: LinearLayoutCompat = itemView.findViewById(R.id.tv_mini_program_info_label_container)
            val copyButton: ImageView = itemView.findViewById(R.id.iv_mini_program_info_copy)
        }

        /**
         * Copies the raw content string, not the rendered tree, so a JSON row copies its original
         * text. The clipboard service is looked up through the application context, and a toast is
         * posted to the main thread in both outcomes.
         */
        private fun copyToClipboard(activity: DebugNetworkDetailActivity, labelBean: LabelItem, view: View) {
            val content = labelBean.content
            val context = activity.applicationContext
            if (context.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("示例商城", content)
                clipboardManager.setPrimaryClip(clipData)
                postToMainThread(ToastAction(context, "复制成功"))
            } else {
                postToMainThread(ToastAction(context, "获取剪切板管理器失败"))
            }
        }
    }

    /**
     * Inflated on first access; createContentView returns its root, and onCreate and initData
     * reach views through it.
     */
    val binding by lazy {
        ActivityDebugNetworkDetailBinding.inflate(layoutInflater)
    }

    override fun createContentView(): View = binding.root

    override fun isFullScreenStatusBar(): Boolean = false

    /**
     * Configures the toolbar after super.onCreate: white background, no refresh button and a fixed
     * title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding.xsToolbar.setToolbarColor("#FFFFFF")
        binding.xsToolbar.setRefreshButtonVisibility(View.GONE)
        binding.xsToolbar.setTitle("接口详情")
    }

    override fun initData() {
        // A missing extra becomes an empty string before parsing. The TypeToken gives the parser
        // the full NetElement type.
        val info = intent.getStringExtra("key_network_info").orEmpty()
        val type = object : TypeToken<DebugSession.NetElement>() {}.type
        val netElement: DebugSession.NetElement = JsonUtils.fromJson(info, type)
        XsLogger.logInfo("${XsLogger.simpleNameOf(this)} initData info:${netElement}")
        binding.rvDebugNetworkDetailList.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        // Resulting order, 13 rows. First comes the General title with four rows forming one card:
        // URL as TOP, Method and Status as CENTER, StartTime as BOTTOM. Then come four sections,
        // each a title and one ALL row.
        val list = arrayListOf<ListItem>()

        val generalList = arrayListOf<ListItem>().apply {
            add(TitleItem("General"))
            add(LabelItem("URL", netElement.url, BackgroundType.TOP))
            add(LabelItem("Method", netElement.method, BackgroundType.CENTER))
            add(LabelItem("Status", netElement.status, BackgroundType.CENTER))
            add(LabelItem("StartTime", netElement.startTime, BackgroundType.BOTTOM))
        }
        list.addAll(generalList)

        list.addAll(buildInfoItems("Request Header", netElement.requestHeader))
        list.addAll(buildInfoItems("Request Payload", netElement.postData))
        list.addAll(buildInfoItems("Response Header", netElement.responseHeader))
        list.addAll(buildInfoItems("Response", netElement.response))

        // The adapter keeps this list as its items, and nothing tells the RecyclerView about later
        // changes to it.
        binding.rvDebugNetworkDetailList.adapter = InfoAdapter(list)
    }

    override fun initView() {
    }

    override fun initListener() {
    }

    /**
     * Builds a section of exactly two rows: a title and one Content row styled as a whole card.
     * The content is passed through unchanged, so whether it shows as JSON or text is decided at
     * bind time.
     */
    fun buildInfoItems(title: String, content: String): ArrayList<ListItem> {
        return arrayListOf<ListItem>().apply {
            add(TitleItem(title))
            add(LabelItem("Content", content, BackgroundType.ALL))
        }
    }
}

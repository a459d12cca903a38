/*
 * Builds the debug sheet's content: it inflates the panel layout into itself, shows the module id,
 * and lists the given panel items in a horizontal RecyclerView. Tapping an item runs its execute
 * with the panel's moduleId, moduleInfo and activity, then calls listener; the cancel text calls
 * listener directly. The owner sets listener through setPanelOperateListener before any tap.
 */
package app.debug

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlelin.stock.android.R.layout as LayoutIds
import com.ixlelin.stock.android.R.id as ViewIds
import app.debug.panel2.PanelItem
import com.ixmeto.offlinemodule.ModuleInfo

@SuppressLint("ViewConstructor")
class DebugPanelView(
    val activity: Activity,
    val moduleId: String?,
    val moduleInfo: ModuleInfo?,
    val funTypeList: List<PanelItem>
) : RelativeLayout(activity) {

    /**
     * Being lateinit, it throws if the cancel text or an item is tapped before
     * setPanelOperateListener has been called.
     */
    lateinit var listener: () -> Unit

    init {
        inflate(activity, LayoutIds.layout_console_panel, this)
        val tvModuleId = findViewById<TextView>(ViewIds.tv_panel_module_id)
        // A null moduleId shows 无 in place of the id.
        tvModuleId.text = "模块ID：" + (moduleId ?: "无")
        findViewById<TextView>(ViewIds.tv_panel_cancel)
            .setOnClickListener {
                listener()
            }
        val rvFunList = findViewById<RecyclerView>(ViewIds.rv_panel_fun_list)
        val listManager = LinearLayoutManager(activity)
        listManager.orientation = RecyclerView.HORIZONTAL
        rvFunList.layoutManager = listManager
        // Items are shown in the order given; DebugConsole passes them already sorted.
        rvFunList.adapter = FunListAdapter(
            this,
            funTypeList
        )
    }

    fun setPanelOperateListener(function: () -> Unit) {
        this.listener = function
    }

    internal class FunListAdapter(
        private val panel: DebugPanelView,
        val funTypes: List<PanelItem>
    ) : RecyclerView.Adapter<FunListAdapter.FunViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): FunViewHolder {
            val view =
                LayoutInflater.from(panel.context).inflate(LayoutIds.layout_fun_item, parent, false)
            return FunViewHolder(view)
        }

        class FunViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameText: TextView = itemView.findViewById(ViewIds.tv_fun_item_name)
            val iconImage: ImageView = itemView.findViewById(ViewIds.iv_fun_item_icon)
        }

        override fun onBindViewHolder(holder: FunViewHolder, i: Int) {
            // Each bind reassigns the click listener, so a recycled holder acts on the item at its
            // current position.
            val bean = funTypes[i]
            holder.nameText.text = bean.name()
            holder.iconImage.setImageResource(bean.iconRes)
            holder.itemView.setOnClickListener {
                onFunItemClick(
                    bean,
                    panel,
                    it
                )
            }
        }

        override fun getItemCount(): Int {
            return funTypes.size
        }

        companion object {
            /**
             * Runs the item first and then calls listener, so in DebugConsole the sheet closes
             * only after execute returns.
             */
            fun onFunItemClick(bean: PanelItem, panel: DebugPanelView, it: View) {
                bean.execute(panel.moduleId, panel.moduleInfo, panel.activity)
                panel.listener()
            }
        }
    }
}

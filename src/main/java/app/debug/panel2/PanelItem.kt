/*
 * Contract for debug panel entries: each supplies a label, an icon and a click action, and sorting
 * a list of them orders it ascending by sortOrder, with ties comparing equal.
 */
package app.debug.panel2

import android.app.Activity
import com.ixmeto.offlinemodule.ModuleInfo

interface PanelItem : Comparable<PanelItem> {
    val sortOrder: Int
    val iconRes: Int
    /** 显示名字*/
    fun name(): String
    /** 响应点击事件*/
    fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity)

    /** 按 sortOrder 排序*/
    override fun compareTo(other: PanelItem): Int {
        return sortOrder.compareTo(other.sortOrder)
    }
}

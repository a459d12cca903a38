package app.debug.panel

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import f.d.a.c.k0.d_2

/**
 * StorageLayout 的 TabBar
 */
internal class TabBar constructor(
    context: Context,
    tabList: List<String>,
    listener: (String) -> Unit
) : d_2(context) {

    init {
        // This is deferred with post because populateTabs reads layoutParams. Those exist only
        // once StorageLayout has added this view, which happens right after construction.
        post {
            populateTabs(
                this,
                tabList,
                listener
            )
        }
    }

    companion object {
        private fun populateTabs(
            tabBar: TabBar,
            tabList: List<String>,
            listener: (String) -> Unit
        ) {
            tabBar.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                // This is 100 raw pixels, not dp.
                height = 100
            }.run {
                tabBar.layoutParams = this
                tabBar.setSelectedTabIndicatorColor(Color.parseColor("#17ac1a"))
                tabList.forEach {
                    tabBar.c().run {
                        a(it)
                        tabBar.a(this, tabBar.a_4.isEmpty())
                    }
                }

                val tabSelectedListener = object : d_2.d_3 {
                    override fun c(tab: d_2.g_2) {
                        listener.invoke(tab.b.toString())
                    }

                    override fun a(tab: d_2.g_2?) {

                    }

                    override fun b(tab: d_2.g_2?) {
                    }
                }
                // 同一个监听只注册一次
                if (!tabBar.G.contains(tabSelectedListener)) {
                    tabBar.G.add(tabSelectedListener)
                }
            }
        }
    }
}

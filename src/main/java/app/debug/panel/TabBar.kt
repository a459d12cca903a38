/*
 * A TabLayout that makes one tab per title and reports the selected tab's text to a listener. Tab
 * setup is posted, so it runs after the owner has added the bar to a parent and given it layout
 * params. The listener is registered after all tabs exist, so the initial selection does not fire
 * it.
 */
package app.debug.panel

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import com.google.android.material.tabs.TabLayout

/**
 * StorageLayout 的 TabBar
 */
internal class TabBar constructor(
    context: Context,
    tabList: List<String>,
    listener: (String) -> Unit
) : TabLayout(context) {

    init {
        // populateTabs edits tabBar.layoutParams, which is only set once a parent has added this
        // view, so setup is deferred.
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
                // A fixed height of 100 pixels.
                height = 100
            }.run {
                tabBar.layoutParams = this
                tabBar.setSelectedTabIndicatorColor(Color.parseColor("#17ac1a"))
                tabList.forEach {
                    tabBar.newTab().run {
                        setText(it)
                        // Only the first tab added is selected, because tabCount is 0 only then.
                        tabBar.addTab(this, tabBar.tabCount == 0)
                    }
                }

                val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab) {
                        // Passes the tab's title, so callers receive the same strings given in
                        // tabList.
                        listener.invoke(tab.text.toString())
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {

                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {
                    }
                }
                // 同一个监听只注册一次
                tabBar.addOnTabSelectedListener(tabSelectedListener)
            }
        }
    }
}

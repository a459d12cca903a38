/*
 * Lists network request entries in a RecyclerView under a header row, which is a `NetElement` with
 * an empty id whose fields hold column titles. The constructor inserts this header into the
 * caller's list unless the first element already has an empty id, and `clear()` puts it back, so
 * the adapter treats position 0 as the header. Tapping any other row serialises that entry to JSON
 * and opens `DebugNetworkDetailActivity`. The activity is started as a new task when the panel's
 * context is not an Activity. Otherwise it goes through a headless `AvoidOnResultFragment` and an
 * Rx subject registered under a request code.
 */
package app.debug.panel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixlelin.stock.android.R.id as ViewIds
import com.ixlelin.stock.android.R.layout as LayoutIds
import app.normetra.session.DebugSession
import app.logging.XsLogger
import app.logging.JsonUtils
import app.logging.result.ActivityResultSubscriber
import app.logging.result.AvoidOnResultFragment
import com.ixmeto.debug.DebugNetworkDetailActivity
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

class NetworkPanel(
    mContext: Context,
    val networks: MutableList<DebugSession.NetElement>
) : DebugPanel(mContext) {
    val recycleView = RecyclerView(context)

    var adapter: NetworkAdapter

    init {
        addView(recycleView, -1, -1)
        // The test is true for an empty list (null is not true) or for a first id that is not
        // empty, so a list starting with "a1" gets a header at index 0 and every entry shifts down
        // by one, while a list starting with "" is left as it is.
        if (networks.firstOrNull()?.id?.isEmpty() != true) {
            networks.add(0, getHeaderEntity())
        }
        adapter = NetworkAdapter(networks)
        recycleView.layoutManager = LinearLayoutManager(context)
        recycleView.adapter = adapter
    }

    private fun getHeaderEntity(): DebugSession.NetElement {
        return DebugSession.NetElement("", "Name", "Method", "", "Statue", "", "", "", "Time", "", "")
    }

    inner class NetworkAdapter(val networks: List<DebugSession.NetElement>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(context)
            return NetworkViewHolder(inflater.inflate(LayoutIds.layout_network_item, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val networkHolder = holder as NetworkViewHolder
            val network = networks[position]
            networkHolder.urlView.text = network.url
            networkHolder.methodView.text = network.method
            networkHolder.statusView.text = network.status
            networkHolder.timeView.text = network.costTime
            // The position is captured at bind time so `openDetail` can tell the header row apart
            // from the entries.
            networkHolder.itemLayout.setOnClickListener { openDetail(position, this@NetworkPanel, network) }
        }

        private fun openDetail(position: Int, networkPanel: NetworkPanel, network: DebugSession.NetElement) {
            // Position 0 is the header row, which has no detail page.
            if (position == 0) return
            val context = networkPanel.context
            var observable: Observable<Any>? = null
            XsLogger.logDebug("DebugNetworkDetailActivity network detail:$network")
            val intent = Intent(context, DebugNetworkDetailActivity::class.java)
            // The whole entry travels to the detail page as JSON under the key "key_network_info".
            intent.putExtra("key_network_info", JsonUtils.toJson(network))

            // Starting an activity from a non-Activity context requires `FLAG_ACTIVITY_NEW_TASK`,
            // so that branch adds it and starts the activity directly.
            if (context !is Activity) {
                XsLogger.logDebug("DebugNetworkDetailActivity navigate context !is Activity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                // Open the detail page for a result through a headless fragment
                var avoidOnResultFragment = context.fragmentManager.findFragmentByTag("AvoidOnResults") as AvoidOnResultFragment?
                if (avoidOnResultFragment == null) {
                    // An existing fragment is found by its tag and reused, so each activity gets
                    // at most one.
                    avoidOnResultFragment = AvoidOnResultFragment()
                    val fragmentManager = context.fragmentManager
                    // `commitAllowingStateLoss` lets the add go through even after the activity's
                    // state has been saved.
                    fragmentManager.beginTransaction().add(avoidOnResultFragment, "AvoidOnResults").commitAllowingStateLoss()
                    // Runs the pending add at once, so the fragment is attached before its
                    // subjects are used below.
                    fragmentManager.executePendingTransactions()
                }
                // Every tap uses the same request code, so a later tap replaces the subject stored
                // under this key.
                val requestCode = 999
                val subject = PublishSubject.create<Any>()
                avoidOnResultFragment.subjects[requestCode] = subject
                val onSubscribe = ActivityResultSubscriber(avoidOnResultFragment, intent, requestCode)
                // The `ActivityResultSubscriber` action runs only when the observable is
                // subscribed, which happens on the last line of this method.
                observable = subject.doOnSubscribe(onSubscribe)
            }

            // `observable` stays null in the non-Activity branch, so this subscribes only in the
            // fragment branch, and any emitted values are ignored.
            observable?.subscribe()
        }

        override fun getItemCount(): Int {
            return networks.size
        }

        inner class NetworkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemLayout: View = itemView
            val urlView: TextView = itemView.findViewById(ViewIds.tv_network_url)
            val methodView: TextView = itemView.findViewById(ViewIds.tv_network_method)
            val statusView: TextView = itemView.findViewById(ViewIds.tv_network_status)
            val timeView: TextView = itemView.findViewById(ViewIds.tv_network_time)
        }
    }

    override fun scrollToBottom() {
        recycleView.scrollToPosition(adapter.itemCount - 1)
    }

    override fun clear() {
        networks.clear()
        // The header is added back so position 0 is still the header and the list is never left
        // empty.
        networks.add(getHeaderEntity())
        adapter.notifyDataSetChanged()
    }

    override fun scrollToTop() {
        recycleView.scrollToPosition(0)
    }

}

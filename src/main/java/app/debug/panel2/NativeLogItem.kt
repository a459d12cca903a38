/*
 * Panel entry that opens LogActivity through the same headless AvoidOnResultFragment flow as
 * InfoItem. It reuses the fragment tagged AvoidOnResults or adds one, then subscribes with no
 * consumer, so the returned result is dropped; uri and moduleInfo are unused.
 */
package app.debug.panel2

import android.app.Activity
import android.content.Intent
import com.ixmeto.library.activity.LogActivity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixlelin.stock.android.R.drawable as DrawableIds
import app.logging.result.ActivityResultSubscriber
import app.logging.result.AvoidOnResultFragment
import app.logging.result.ResultEvent
import io.reactivex.rxjava3.subjects.PublishSubject

class NativeLogItem: PanelItem {

    override val sortOrder: Int
        get() = 9

    override val iconRes: Int
        get() = DrawableIds.ic_panel_native_debug

    override fun name(): String {
        return "原生LOG"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        val intent = Intent(activity, LogActivity::class.java)
        // 通过无界面 Fragment 启动页面
        var fragment = activity.fragmentManager.findFragmentByTag("AvoidOnResults") as AvoidOnResultFragment?
        if (fragment == null) {
            fragment = AvoidOnResultFragment()
            val fragmentManager = activity.fragmentManager
            fragmentManager.beginTransaction().add(fragment, "AvoidOnResults").commitAllowingStateLoss()
            // Forces the pending add to run now, so the fragment is attached before the subject is
            // registered and the subscriber starts.
            fragmentManager.executePendingTransactions()
        }
        val subject = PublishSubject.create<ResultEvent>()
        // Request code 999 is shared with InfoItem, so both register their subjects under the same
        // key.
        fragment.subjects.put(999, subject)
        subject.doOnSubscribe(
            ActivityResultSubscriber(
                fragment, intent, 999
            )
        ).subscribe()
    }
}

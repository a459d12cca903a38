/*
 * Panel entry that opens MiniProgramInfoActivity with the current module serialized to JSON. It
 * starts that screen through a shared headless AvoidOnResultFragment, so the result comes back as
 * a ResultEvent. A result code of -999888 then finishes the panel's activity, and a null
 * moduleInfo only shows a toast.
 */
package app.debug.panel2

import android.app.Activity
import android.content.Intent
import com.ixmeto.library.activity.MiniProgramInfoActivity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixlelin.stock.android.R.drawable as DrawableIds
import app.logging.JsonUtils
import app.logging.XsLogger
import app.logging.ToastAction
import app.logging.result.ActivityResultSubscriber
import app.logging.result.AvoidOnResultFragment
import app.logging.result.ResultEvent
import app.util.runOnMainThread
import io.reactivex.rxjava3.subjects.PublishSubject

class InfoItem : PanelItem {

    override val sortOrder: Int
        get() = 1

    override val iconRes: Int
        get() = DrawableIds.ic_panel_info

    override fun name(): String {
        return "详情信息"
    }

    override fun execute(uri: String?, moduleInfo: ModuleInfo?, activity: Activity) {
        moduleInfo?.let { module ->
            val json = JsonUtils.toJson(module)
            XsLogger.logDebug("MiniProgramInfoActivity infoJson:$json")
            val intent = Intent(activity, MiniProgramInfoActivity::class.java)
            intent.putExtra("key_mini_app_module_info", json)
            // 通过无界面 Fragment 接收页面返回结果
            var fragment = activity.fragmentManager.findFragmentByTag("AvoidOnResults") as AvoidOnResultFragment?
            if (fragment == null) {
                fragment = AvoidOnResultFragment()
                val fragmentManager = activity.fragmentManager
                fragmentManager.beginTransaction().add(fragment, "AvoidOnResults").commitAllowingStateLoss()
                // Runs the add immediately so the fragment is attached before its subjects are
                // used below; commitAllowingStateLoss on its own only schedules the add.
                fragmentManager.executePendingTransactions()
            }
            val subject = PublishSubject.create<ResultEvent>()
            // The subject is stored under request code 999 before subscribing, because
            // doOnSubscribe invokes ActivityResultSubscriber as soon as subscribe is called.
            // NativeLogItem uses the same code and fragment tag.
            fragment.subjects.put(999, subject)
            subject.doOnSubscribe(
                ActivityResultSubscriber(
                    fragment, intent, 999
                )
            ).subscribe {
                    event -> handleResult(activity, event)
            }
        } ?:run {
            runOnMainThread(ToastAction(activity, "当前模块信息为空"))
        }
    }

    companion object {
        /**
         * Any result code other than -999888 is ignored.
         */
        fun handleResult(activity: Activity, event: ResultEvent) {
            // 返回 -999888 时关闭当前页面
            when (event.resultCode) {
                -999888 -> {
                    activity.finish()
                }
            }
        }
    }
}

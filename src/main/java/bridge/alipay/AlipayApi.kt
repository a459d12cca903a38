package bridge.alipay

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.web.BasePlugin
import app.logging.result.ActivityResultSubscriber
import app.logging.result.AvoidOnResultFragment
import app.util.runOnMainThread
import com.ixmeto.library.entity.BaseResult
import com.google.gson.JsonObject
import app.callback.callback
import com.blankj.utilcode.util.AppUtils
import io.reactivex.rxjava3.subjects.PublishSubject

class AlipayApi : BasePlugin() {
    override val pluginName = "XSAlipayApi"

    @JavascriptInterface
    fun openMiniProgram(
        params: JsonObject,
        callBack: ResultCallback<BaseResult<Unit>>
    ) {
        //判断是否安装支付宝
        val flag = AppUtils.isAppInstalled("com.eg.android.AlipayGphone")
        if (!flag) {
            callBack.callback(BaseResult(null, "fail", -1, "调用失败，手机未安装支付宝"))
            return
        }
        val appId = params.get("appId")?.asString
        val page = params.get("page")?.asString.orEmpty()
        val query = params.get("query")?.asString.orEmpty()

        // Only a missing or empty appId stops the call here; page and query fall back to empty
        // strings, so the page may leave them out.
        if (appId.isNullOrEmpty()) {
            callBack.callback(BaseResult(null, "fail", -1, "调用失败，appId 为空"))
            return
        }

        // Only appId goes into the URI without encoding; page keeps its / and ? characters as they
        // are, while query is encoded in full.
        runOnMainThread {
            // Alipay reads the page's parameters and the query only URL-encoded: key1=1&key2=2
            // goes as key1%3D1%26key2%3D2.
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startapp?appId=${appId}&page=${Uri.encode(page, "/?")}&query=${Uri.encode(query)}"))
            val hostActivity = activity
            // Reuse the headless result fragment, or attach a new one
            var fragment = hostActivity.fragmentManager.findFragmentByTag("AvoidOnResults") as AvoidOnResultFragment?
            if (fragment == null) {
                fragment = AvoidOnResultFragment()
                val fragmentManager = hostActivity.fragmentManager
                fragmentManager.beginTransaction().add(fragment, "AvoidOnResults").commitAllowingStateLoss()
                // Runs the add at once so the new fragment is attached before a subject is stored
                // on it below.
                fragmentManager.executePendingTransactions()
            }
            val subject = PublishSubject.create<Any>()
            // The subject and the subscriber both use request code 999, which ties the launch to
            // this subject inside the fragment.
            fragment.subjects.put(999, subject)
            val onSubscribe = ActivityResultSubscriber(fragment, intent, 999)
            subject.doOnSubscribe(onSubscribe).subscribe()
            // Success is reported once the launch is set up; nothing here waits for the subject to
            // emit a result.
            callBack.callback(BaseResult(Unit, "success", 0, "成功"))
        }
    }
}

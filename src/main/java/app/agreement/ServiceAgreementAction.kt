/*
 * Handles a tap on the service title. It reads "serviceAgreement" from the app's manifest
 * meta-data and passes it to NativeWebActivity.launch. If the entry is missing or empty, it toasts
 * a hint on the main thread instead.
 */
package app.agreement

import android.content.pm.PackageManager
import android.text.TextUtils
import app.logging.ToastAction
import com.ixlelin.template.activity.NativeWebActivity
import app.util.runOnMainThread

internal class ServiceAgreementAction(private val agreementDialog: AgreementDialog) : () -> Unit {
    override fun invoke() {
        val context  = agreementDialog.activity
        var packageName = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        ).metaData.get("serviceAgreement")?.toString().orEmpty()
        if (TextUtils.isEmpty(packageName)) {
            runOnMainThread(ToastAction(context, "获取serviceAgreement失败，请确认是否填写serviceAgreement"))
        } else {
            val webActivity = NativeWebActivity.launch(agreementDialog.activity, packageName)
            // subscribe runs only when launch returns non-null.
            webActivity?.subscribe()
        }
    }
}

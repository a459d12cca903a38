/*
 * Handles a tap on the privacy title. It reads "privacyAgreement" from the app's manifest
 * meta-data and passes it to NativeWebActivity.launch. If the entry is missing or empty, it toasts
 * a hint on the main thread instead.
 */
package app.agreement

import android.content.pm.PackageManager
import android.text.TextUtils
import app.logging.ToastAction
import com.ixlelin.template.activity.NativeWebActivity
import app.util.runOnMainThread

internal class PrivacyAgreementAction(private val agreementDialog: AgreementDialog) : () -> Unit {
    override fun invoke() {
        val context  = agreementDialog.activity
        var packageName = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        ).metaData.get("privacyAgreement")?.toString().orEmpty()
        if (TextUtils.isEmpty(packageName)) {
            runOnMainThread(ToastAction(context, "获取privacyAgreement失败，请确认是否填写privacyAgreement"))
        } else {
            val webActivity = NativeWebActivity.launch(agreementDialog.activity, packageName)
            // subscribe runs only when launch returns non-null.
            webActivity?.subscribe()
        }
    }
}

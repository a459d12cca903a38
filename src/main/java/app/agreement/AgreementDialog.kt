/*
 * Shows a consent dialog that the user can leave only through its two buttons. Declining dismisses
 * it and exits the app. Agreeing dismisses it, stores "key_agreement" as true in PrefsHolder and
 * then runs onAgreed. The constructor inflates the layout and builds the AlertDialog without
 * showing it, then fills the title and body from string resources formatted with the app name. It
 * also gives the detail line two clickable spans whose taps run ServiceAgreementAction and
 * PrivacyAgreementAction.
 */
package app.agreement

import android.app.Activity
import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import app.logging.PrefsHolder
import com.ixlelin.stock.android.R
import com.blankj.utilcode.util.AppUtils

/**
 * 协议弹框
 */
class AgreementDialog(val activity: Activity) {

    /**
     * Created in init but not shown here; DialogShowAction calls show on it.
     */
    val dialog: AlertDialog
    private val titleView: AppCompatTextView
    private val contentView: AppCompatTextView
    private val cancelButton: AppCompatTextView
    private val confirmButton: AppCompatTextView
    private val detailView: AppCompatTextView
    /**
     * Set by the caller before confirm is tapped; if it is still null, agreeing only dismisses the
     * dialog and saves the flag.
     */
    var onAgreed: (() -> Unit)? = null

    init {
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.layout_xs_agreement_dialog, null, false)
        titleView = dialogView.findViewById(R.id.dialog_agreement_title)
        contentView = dialogView.findViewById(R.id.dialog_agreement_content)
        cancelButton = dialogView.findViewById(R.id.dialog_agreement_cancel)
        confirmButton = dialogView.findViewById(R.id.dialog_agreement_confirm)
        detailView = dialogView.findViewById(R.id.dialog_agreement_detail)
        // Both flags are off, so neither the back key nor a tap outside closes the dialog; only
        // the two buttons do.
        dialog = AlertDialog.Builder(activity, com.ixmeto.offlinemodule.R.style.Theme_AppCompat_Dialog).create().apply {
            setCancelable(false)
            setView(dialogView)
            setCanceledOnTouchOutside(false)
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
            AppUtils.exitApp()
        }
        confirmButton.setOnClickListener {
            dialog.dismiss()
            //记录已同意协议
            PrefsHolder.editor.putBoolean("key_agreement", true).commit()
            onAgreed?.invoke()
        }

        //标题显示
        val title = activity.resources.getString(R.string.agreement_title, AppUtils.getAppName())
        titleView.text = Html.fromHtml(title)

        //协议内容
        contentView.text = Html.fromHtml(activity.resources.getString(R.string.agreement_content, AppUtils.getAppName()))

        //协议详情
        val serviceAgreementTitle = "《" + AppUtils.getAppName() + "用户服务协议》"
        val privacyAgreementTitle = "《" + AppUtils.getAppName() + "隐私政策》"
        val detailText = "点击同意即表示已阅读并接受$serviceAgreementTitle" + "和".toString() + privacyAgreementTitle
        // If the app name is "X", the 13-char prefix puts the service title at 13..22, "和" at 22, and
        // the privacy title at 23..30. indexOf takes the first match.
        val serviceAgreementStart = detailText.indexOf(serviceAgreementTitle)
        // The end index is exclusive, so each span covers its whole title, including both 《》
        // brackets.
        val serviceAgreementEnd = serviceAgreementStart + serviceAgreementTitle.length
        val privacyAgreementStart = detailText.indexOf(privacyAgreementTitle)
        val privacyAgreementEnd = privacyAgreementStart + privacyAgreementTitle.length
        val spannableStringBuilder = SpannableStringBuilder().apply {
            append(detailText)
            // this@AgreementDialog is needed because inside apply, this is the builder.
            setSpan(AgreementSpan(ServiceAgreementAction(this@AgreementDialog)), serviceAgreementStart, serviceAgreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(AgreementSpan(PrivacyAgreementAction(this@AgreementDialog)), privacyAgreementStart, privacyAgreementEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Without LinkMovementMethod the spans would not receive taps; the transparent highlight
        // hides the pressed background.
        detailView.movementMethod = LinkMovementMethod.getInstance()
        detailView.highlightColor = Color.TRANSPARENT
        detailView.text = spannableStringBuilder

    }

    inner class AgreementSpan(private val listener: () -> Unit) : ClickableSpan() {
        override fun onClick(widget: View) {
            listener.invoke()
        }

        /**
         * Replaces the default link look with a fixed color and no underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.parseColor("#FF1870F7")
            ds.isUnderlineText = false
        }
    }
}

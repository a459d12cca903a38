/*
 * Shows the agreement dialog, then sets its window background to transparent.
 */
package app.agreement

internal class DialogShowAction(private val agreementDialog: AgreementDialog) : () -> Unit {
    override fun invoke() {
        val dialog = agreementDialog.dialog
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }
}

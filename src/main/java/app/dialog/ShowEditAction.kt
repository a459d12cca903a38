/*
 * A no-argument callback that makes the given CommonDialog's edit field visible.
 */
package app.dialog

import android.view.View

class ShowEditAction(private val dialog: CommonDialog) : () -> Unit {
    override fun invoke() {
        dialog.editText.visibility = View.VISIBLE
    }
}

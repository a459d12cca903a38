/*
 * Packages a context and a message as a no-argument function, so that runOnMainThread can show a
 * short toast later.
 */
package app.logging

import android.content.Context
import android.widget.Toast

class ToastAction(
    private val context: Context,
    private val message: String
) : () -> Unit {

    override fun invoke() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

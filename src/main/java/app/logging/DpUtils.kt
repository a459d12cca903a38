/*
 * Converts a dp amount, passed in as px, to pixels by scaling with display density.
 */
package app.logging

import android.content.Context

object DpUtils {
    fun dpToPx(context: Context, px: Int): Int {
        // Adding 0.5f before truncating rounds positive values to the nearest integer. For
        // example, 10 at density 2.75 gives 27.5 + 0.5 = 28.
        return (px * DisplayUtils.getDensity(context) + 0.5f).toInt()
    }
}

/*
 * Reads the density factor and the pixel width from the context's current display metrics on every
 * call, without caching either value.
 */
package app.logging

import android.content.Context

object DisplayUtils {

    /**
     * 获取当前设备的密度
     */
    fun getDensity(context: Context): Float {
        val dm = context.resources.displayMetrics
        return dm.density
    }

    /**
     * 获取屏幕宽度
     */
    fun getScreenWidth(context: Context): Int {
        val dm = context.resources.displayMetrics
        return dm.widthPixels
    }

}

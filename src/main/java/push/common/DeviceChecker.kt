package push.common

import android.os.Build

/**
 * Which vendor's push the device has: "MIUI" for Xiaomi and Redmi, otherwise the brand itself.
 */
object DeviceChecker {
    fun isBrand(brand: String): Boolean {
        val names = if (brand.equals("MIUI", true)) listOf("xiaomi", "redmi") else listOf(brand)
        return names.any { it.equals(Build.BRAND, true) || it.equals(Build.MANUFACTURER, true) }
    }
}

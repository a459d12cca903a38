/*
 * Background colour ints for each level, parsed from hex strings when the enum initializes.
 */
package app.debug.panel

import android.graphics.Color

/**
 * 日志背景
 */
enum class LevelBackground(val color: Int) {
    WARN(Color.parseColor("#FFF3CC")),
    ERROR(Color.parseColor("#FEDCDC")),
    NORMAL(Color.parseColor("#FFFFFF"))
}

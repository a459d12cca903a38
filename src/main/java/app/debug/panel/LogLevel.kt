/*
 * Log levels, each carrying a colour int parsed from a hex string when the enum initializes.
 */
package app.debug.panel

import android.graphics.Color

/**
 *
 * 日志级别。
 *
 */
enum class LogLevel(val color: Int) {
    DEBUG(Color.parseColor("#FFC300")),
    LOG(Color.parseColor("#191919")),
    INFO(Color.parseColor("#6467f0")),
    WARN(Color.parseColor("#FA9D3B")),
    ERROR(Color.parseColor("#FA5151"));

}

/*
 * Sends each message to logcat under a tag and keeps it in a capped in-memory list. When tracking
 * is on and the call is trackable, it also writes the message to the file named by logFileName
 * through GlogManager. Loading the object first initializes GlogManager for that name, so that
 * every write comes after the init. Both the in-memory list and a one-off logcat dump can be
 * searched by case-insensitive substring.
 */
package app.logging

import android.text.TextUtils
import android.util.Log
import app.core.DebugConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

object XsLogger {
    private const val TAG = "XsWebViewPlugin"

    /**
     * 日志列表
     * 使用Collections.synchronizedList确保添加元素安全
     */
    val logList: MutableList<LogEntry> = Collections.synchronizedList(ArrayList<LogEntry>())

    val logFileName: String = "xsapi-log"

    init {
        GlogManager.initLogger(logFileName)
    }

    /** 记录一条调试信息 */
    fun logDebug(message: String, tag: String = TAG, trackAble: Boolean = true) {
        Log.d(tag, message)
        addLog(message, LogLevel.D, trackAble)
    }

    /** 记录一条错误信息 */
    fun logError(message: String, tag: String = TAG, trackAble: Boolean = true) {
        Log.e(tag, message)
        addLog(message, LogLevel.E, trackAble)
    }

    fun logInfo(message: String, tag: String = TAG, trackAble: Boolean = true) {
        Log.i(tag, message)
        addLog(message, LogLevel.I, trackAble)
    }

    fun logWarn(message: String, tag: String = TAG, trackAble: Boolean = true) {
        Log.w(tag, message)
        addLog(message, LogLevel.W, trackAble)
    }

    fun addLog(log: String, level: LogLevel, trackAble: Boolean) {
        // Messages containing XSDebugApi are neither stored nor written, although the public log
        // methods have already sent them to logcat.
        if (log.contains("XSDebugApi")) {
            return
        }
        // At most 1001 entries are held: at 1001 the oldest entry is removed and the new one
        // appended, which leaves 1001 again.
        if (logList.size > 1000) {
            logList.removeAt(0)
        }
        // A new formatter is made on each call and gives millisecond precision. The locale fixes
        // the format, but the time zone stays the device default.
        val time: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date())
        val logEntry = LogEntry(log, level, time)
        logList.add(logEntry)

        // The entry stays in memory even when tracking is off; only the file write depends on the
        // flag and on trackAble.
        if (!DebugConfig.trackingEnabled) return
        if (trackAble) {
            GlogManager.writeLog(logFileName, logEntry.toString())
        }
    }
    fun log(message: String) {
        logDebug(message)
    }
    val Any.simpleName: String get() = javaClass.simpleName

    fun simpleNameOf(any: Any): String = any.javaClass.simpleName

    /**
     * 根据[filter]返回匹配的日志列表
     */
    fun filterLogs(filter: String): List<LogEntry> {
        // An empty filter returns the live list itself, not a copy.
        if (TextUtils.isEmpty(filter)) return logList
        val logs: MutableList<LogEntry> =
            ArrayList<LogEntry>()
        // Held while iterating, as the synchronized list asks, so other threads' adds wait.
        synchronized(logList) {
            for (item in logList) {
                if (item.message.lowercase()
                        .contains(filter.lowercase())
                ) {
                    logs.add(item)
                }
            }
        }
        return logs
    }

    /**
     * 读取系统日志
     */
    fun readSystemLog(filter: String): ArrayList<LogEntry> {
        try {
            val logs =
                ArrayList<LogEntry>()
            val logcatProcess = Runtime.getRuntime().exec("logcat -d -v threadtime *:I")
            BufferedReader(InputStreamReader(logcatProcess.inputStream)).apply {
                var info = ""
                // Each raw line becomes the message, with level D and an empty time. The loop ends
                // when readLine returns null at the end of the stream.
                while (readLine().apply {
                        info = this ?: ""
                    } != null) {
                    logs.add(LogEntry(info, LogLevel.D, ""))
                }
            }.close()
            logcatProcess.destroy()
            return if (TextUtils.isEmpty(filter)) {
                logs
            } else filterLogs(logs, filter)
        } catch (e: Exception) {
            // The error is also recorded through logError, and the caller then gets an empty list.
            logError("System Log Error:$e")
        }
        return ArrayList()
    }

    private fun filterLogs(
        orgList: List<LogEntry>,
        filter: String
    ): ArrayList<LogEntry> {
        val logs =
            ArrayList<LogEntry>()
        for (item in orgList) {
            if (item.message.lowercase(Locale.ROOT)
                    .contains(filter.lowercase(Locale.ROOT))
            ) {
                logs.add(item)
            }
        }
        return logs
    }

}

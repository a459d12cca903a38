/*
 * Holds one captured log line and renders it for file output as a leading newline, the time, the
 * bracketed level name and the message.
 */
package app.logging

class LogEntry(
    val message: String,
    val level: LogLevel,
    val time: String) {

    override fun toString(): String {
        return "\n$time:[$level] $message"
    }

}

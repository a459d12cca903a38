package app.logging

class LogEntry(
    val log: String,
    val type: LogLevel,
    val time: String) {

    /**
     * The leading newline keeps appended entries one per line, e.g. "\n<time>:[E] message".
     */
    override fun toString(): String {
        return "\n$time:[$type] $log"
    }

}

package crash.handler

/**
 * Posted to the main looper so that it re-enters the loop under the crash handler's guard.
 */
class CrashLooperTask(private val handler: CrashHandler) : Runnable {
    override fun run() = CrashHandler.loopMainSafely(handler)
}

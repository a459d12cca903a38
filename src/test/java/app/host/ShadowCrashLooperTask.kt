package app.host

import crash.handler.CrashLooperTask
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * A device's main looper can be re-entered from one of its own tasks; Robolectric's cannot, since
 * the test drives it. Here the task returns and Robolectric's looper keeps running the queue.
 */
@Implements(CrashLooperTask::class)
class ShadowCrashLooperTask {
    @Implementation
    fun run() {}
}

package crash.handler

/**
 * This is a process-wide object, so a splash created again in the same process sees the flag
 * already set.
 */
object CrashFlags {
    // Set once the splash has finished SDK init; later splashes count down for one second only
    var initialized = false
}

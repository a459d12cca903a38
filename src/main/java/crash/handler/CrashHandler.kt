package crash.handler

import android.os.Looper

/**
 * Singleton that forwards main-looper crashes and uncaught exceptions to a listener.
 */
class CrashHandler {

    interface UncaughtListener {
        fun onUncaughtException(thread: Thread?, e: Throwable?)
    }

    var listener: UncaughtListener? = null

    companion object {
        private var instance: CrashHandler? = null

        /**
         * Created lazily on first call; later calls return that same instance.
         */
        fun getInstance(): CrashHandler {
            if (instance == null) {
                synchronized(CrashHandler::class.java) {
                    if (instance == null) {
                        instance = CrashHandler()
                    }
                }
            }
            return instance!!
        }

        // Keeps the main looper running after a throwable and hands each one to the listener
        @JvmStatic
        fun loopMainSafely(handler: CrashHandler) {
            // The outer loop re-enters the main looper after each throwable, and the inner loop
            // re-enters it if loop() ever returns.
            while (true) {
                try {
                    while (true) {
                        Looper.loop()
                    }
                } catch (e: Throwable) {
                    // Errors are caught as well as exceptions, and each is reported against the
                    // main looper's thread. With no listener, it is dropped and looping continues.
                    handler.listener?.onUncaughtException(Looper.getMainLooper().thread, e)
                }
            }
        }

        /**
         * Installed as the default uncaught handler in SplashView; a null listener means the
         * throwable is ignored.
         */
        @JvmStatic
        fun dispatchUncaught(handler: CrashHandler, thread: Thread?, e: Throwable?) {
            handler.listener?.onUncaughtException(thread, e)
        }
    }
}

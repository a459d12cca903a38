package app.core

import java.io.File

/** Start-up helpers for the X5 web core. */
object WebInitializer {
    const val TAG = "WebInitializer"

    /** Writes the X5 core's debug configuration, turning its forced system web view on or off. */
    fun updateDebugConf(file: File, forceSystemWebView: Boolean) {
        file.parentFile?.mkdirs()
        file.writeText("setting_forceUseSystemWebview=$forceSystemWebView\n")
    }
}

/*
 * Stand-in for CameraX's androidx.camera.core.CameraXConfig, which no registry reachable here
 * serves. It holds the configuration the app provides: the camera implementation's name and the
 * minimum logging level. No camera is driven through it.
 */
package androidx.camera.core

import android.util.Log

class CameraXConfig private constructor(
    val implementation: String,
    val minimumLoggingLevel: Int
) {
    interface Provider {
        fun getCameraXConfig(): CameraXConfig
    }

    class Builder private constructor(private val implementation: String) {
        private var minimumLoggingLevel = Log.DEBUG

        fun setMinimumLoggingLevel(level: Int) = apply { minimumLoggingLevel = level }

        fun build() = CameraXConfig(implementation, minimumLoggingLevel)

        companion object {
            @JvmStatic
            fun fromConfig(config: CameraXConfig) =
                Builder(config.implementation).setMinimumLoggingLevel(config.minimumLoggingLevel)
        }
    }

    companion object {
        internal fun of(implementation: String) = Builder.fromConfig(CameraXConfig(implementation, Log.DEBUG)).build()
    }
}

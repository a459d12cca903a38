/*
 * Stand-in for CameraX's androidx.camera.camera2.Camera2Config (not served here): names the Camera2
 * implementation in a CameraXConfig.
 */
package androidx.camera.camera2

import androidx.camera.core.CameraXConfig

object Camera2Config {
    @JvmStatic
    fun defaultConfig(): CameraXConfig = CameraXConfig.of("Camera2")
}

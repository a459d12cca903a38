package plugin.push

/**
 * What the push reports send: the backend address that initPush picks, this device and the push
 * app.
 */
object PushConfig {

    var baseUrl = "https://push.example/"

    /** ANDROID_ID, set by XsPush.init. */
    var uniqueId = ""

    /** An id set by the app wins; otherwise the device is reported by uniqueId. */
    var deviceId = ""
        get() = field.ifBlank { uniqueId }

    var pushAppId: String? = null
    var appVersion: String? = null

    class PushAppInfo(val appId: String, val appVersion: String)

    val pushAppInfo: PushAppInfo?
        get() = pushAppId?.let { PushAppInfo(it, appVersion.orEmpty()) }

    class DeviceInfo {
        val appId get() = pushAppId.orEmpty()
        var userId = ""
        var bizType = ""
        var token = ""
    }

    private val deviceInfo = DeviceInfo()

    fun getDeviceInfo() = deviceInfo
}

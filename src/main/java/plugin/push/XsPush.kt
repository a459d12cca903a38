/*
 * Singleton that starts the device push services and relays push callbacks to listeners. init
 * records a device id and the preferences handle, starts the general push SDK, and runs setup for
 * the detected brand. It then sets initialized so later calls stop early. sendEvent feeds Event
 * objects into a channel whose contents are shared as the events flow. Each Event converts itself
 * into a handler name and a flat string map for whoever collects it.
 */
package plugin.push

import android.content.Context
import android.provider.Settings
import android.util.Log
import push.common.DeviceChecker
import push.common.PushLog
import push.common.PushPrefs
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.GTNotificationMessage
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

class XsPush {

    /**
     * Never cancelled in this class, so it lives as long as the singleton and runs its work on
     * background threads.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * A rendezvous channel: each send suspends until the shared flow takes the event.
     */
    private val eventChannel = Channel<Event>()
    /**
     * Lazily starts draining the channel at the first subscriber and never stops. Until then,
     * sends stay suspended. Afterwards, with replay 0, an event that arrives while no one is
     * subscribed is lost.
     */
    private val sharedEvents: SharedFlow<Event> = eventChannel.receiveAsFlow().shareIn(scope, SharingStarted.Lazily)
    val events: Flow<Event> = sharedEvents

    /**
     * Becomes true only after init gets past its null checks. A failed call leaves it false, so
     * init can be retried.
     */
    var initialized = false

    companion object {

        /**
         * SYNCHRONIZED makes concurrent first calls to getInstance share one instance.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            XsPush()
        }

        @JvmStatic
        fun getInstance(): XsPush {
            return lazyInstance.value
        }

    }

    /**
     * The device id and preferences are set before the initialized check, so they are refreshed on
     * every call. ANDROID_ID is used only while uniqueId is blank.
     */
    fun init(context: Context, pushAppId: String? = null, appVersion: String? = null, appKey: String? = null, appSecret: String? = null) {
        if (PushConfig.uniqueId.isBlank()) {
            PushConfig.uniqueId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }
        // A new editor is taken from the preferences on each call, replacing the previous one in
        // PushPrefs.
        PushPrefs.sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences",  Context.MODE_PRIVATE)
        PushPrefs.editor = PushPrefs.sharedPreferences.edit()
        if (initialized) {
            PushLog.logError("push sdk is already init")
            return
        }
        // Returns without setting initialized, so the SDKs stay unstarted until a call supplies
        // both values.
        if (pushAppId == null || appVersion == null) {
            PushLog.logError("pushAppId and appVersion cannot be null!!!")
            return
        }
        PushConfig.pushAppId = pushAppId
        PushConfig.appVersion = appVersion
        PushManager.getInstance().initialize(context)
        // The brand checks are exclusive and the first match wins. On MIUI, the regId is only read
        // and logged, and any exception is logged instead of stopping init.
        if (DeviceChecker.isBrand("MIUI")) {
            try {
                Log.d("XS_PUSH_TAG", "获取小米regId成功，regId = ${MiPushClient.getRegId(context)}")
            } catch (e: Exception) {
                PushLog.logError("获取小米regId失败,e = ${e.message}")
                e.printStackTrace()
            }
        } else if (DeviceChecker.isBrand("OPPO")) {
            // OPPO 设备不做处理
        } else if (DeviceChecker.isBrand("VIVO")) {
            // The client is initialized before turnOnPush. The callback later logs the status it
            // reports together with the regId at that moment.
            PushClient.getInstance(context).initialize()
            PushClient.getInstance(context).turnOnPush {
                PushLog.logError("vivo push init : $it; regId:${PushClient.getInstance(context).regId}")
            }
            PushLog.logError ("PushClient.getInstance(context).isSupport : ${PushClient.getInstance(context).isSupport}")
        }
        // Reached for any brand once the general SDK has been initialized.
        initialized = true
    }

    /**
     * Returns at once. Each call runs its own coroutine, so two events sent close together may
     * reach collectors in either order.
     */
    fun sendEvent(event: Event) {
        scope.launch {
            eventChannel.send(event)
        }
    }

    /**
     * Equality and hashing use all four fields. Null fields compare equal to each other, which
     * keeps Event equality meaningful.
     */
    class TransmitMessage(
        val taskId: String? = null,
        val messageId: String? = null,
        val payloadId: String? = null,
        val payload: String? = null) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TransmitMessage) return false

            if (taskId != other.taskId) return false
            if (messageId != other.messageId) return false
            if (payloadId != other.payloadId) return false
            if (payload != other.payload) return false

            return true
        }

        override fun hashCode(): Int {
            // Null fields count as 0 in the hash, so an all-null message hashes to 0.
            var result = taskId?.hashCode() ?: 0
            result = 31 * result + (messageId?.hashCode() ?: 0)
            result = 31 * result + (payloadId?.hashCode() ?: 0)
            result = 31 * result + (payload?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "TransmitMessage(taskId=$taskId, messageId=$messageId, payloadId=$payloadId, payload=$payload)"
        }

    }

    /**
     * Does not override equals, so two instances with identical fields are still unequal.
     */
    class NotificationMessage(
        val taskId: String?,
        val messageId: String?,
        val title: String?,
        val content: String?,
    ) {
        companion object {
            /**
             * A null msg gives a message whose fields are all null rather than a null result.
             */
            fun fromMessage(msg: GTNotificationMessage?): NotificationMessage {
                return NotificationMessage(
                    taskId = msg?.taskId,
                    messageId = msg?.messageId,
                    content = msg?.content,
                    title = msg?.title
                )
            }
        }
    }

    /**
     * Each subclass carries the context and payload of one SDK callback. method and data derive
     * from the subclass through exhaustive when expressions, so a new subclass must be added to
     * both.
     */
    sealed class Event {

        /** The page handler that receives the event, named after the SDK callback, and its fields. */
        val method: String
            get() = "XSPushApi." + when (this) {
                is OnReceiveMessage -> "onReceiveMessageData"
                is OnReceiveClientId -> "onReceiveClientId"
                is OnNotificationArrived -> "onNotificationMessageArrived"
                is OnNotificationClicked -> "onNotificationMessageClicked"
            }

        /**
         * Every null becomes "", so keys are always present. For example, OnReceiveMessage with a
         * null message yields taskId, messageId, payloadId and payload all mapped to "".
         */
        val data: Map<String, String>
            get() = when (this) {
                is OnReceiveMessage -> message.let { mapOf("taskId" to it?.taskId, "messageId" to it?.messageId, "payloadId" to it?.payloadId, "payload" to it?.payload) }
                is OnReceiveClientId -> mapOf("clientId" to clientId)
                is OnNotificationArrived -> notification(message)
                is OnNotificationClicked -> notification(message)
            }.mapValues { it.value.orEmpty() }

        /**
         * Shared by the arrived and clicked events, so both produce the same four keys.
         */
        protected fun notification(it: NotificationMessage?) =
            mapOf("taskId" to it?.taskId, "messageId" to it?.messageId, "title" to it?.title, "content" to it?.content)

        /**
         * context takes part in equality, so the same message delivered with different contexts
         * gives unequal events.
         */
        class OnReceiveMessage(val context: Context?, val message: TransmitMessage?) : Event() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is OnReceiveMessage) return false

                if (context != other.context) return false
                if (message != other.message) return false

                return true
            }

            override fun hashCode(): Int {
                var result = context?.hashCode() ?: 0
                result = 31 * result + (message?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String {
                return "OnReceiveMessageData(context=$context, msg=$message)"
            }

        }

        /**
         * The clientId is non-null, so it is hashed directly without a null fallback.
         */
        class OnReceiveClientId(val context: Context?, val clientId: String) : Event() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is OnReceiveClientId) return false

                if (context != other.context) return false
                if (clientId != other.clientId) return false

                return true
            }

            override fun hashCode(): Int {
                var result = context?.hashCode() ?: 0
                result = 31 * result + clientId.hashCode()
                return result
            }

            override fun toString(): String {
                return "OnReceiveClientId(context=$context, clientId=$clientId)"
            }

        }

        /**
         * message is compared through NotificationMessage's identity equality, so two events are
         * equal only when they hold the same instance or both hold null.
         */
        class OnNotificationArrived(val context: Context?, val message: NotificationMessage?) : Event() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is OnNotificationArrived) return false

                if (context != other.context) return false
                if (message != other.message) return false

                return true
            }

            override fun hashCode(): Int {
                var result = context?.hashCode() ?: 0
                result = 31 * result + (message?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String {
                return "OnNotificationMessageArrived(context=$context, msg=$message)"
            }

        }

        /**
         * Compared the same way as OnNotificationArrived. It differs from that class only in its
         * type, which selects the handler name in method.
         */
        class OnNotificationClicked(val context: Context?, val message: NotificationMessage?) : Event() {

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is OnNotificationClicked) return false

                if (context != other.context) return false
                if (message != other.message) return false

                return true
            }

            override fun hashCode(): Int {
                var result = context?.hashCode() ?: 0
                result = 31 * result + (message?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String {
                return "OnNotificationMessageClicked(context=$context, msg=$message)"
            }

        }
    }

}

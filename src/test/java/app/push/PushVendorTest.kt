/*
 * Checks each phone maker's push channel by faking Build.BRAND and reading the lines the SDK logs
 * under "XS_PUSH_TAG". The init block clears XsPush's initialized flag, so each test runs
 * initialisation again. The vivo test expects the regId in the init log and from two receivers.
 * The Xiaomi test expects a regId, and the OPPO test expects XsPushService to log a nonempty regId
 * within a second of looper time. The Huawei test expects a token handed to HwMessageService to be
 * logged.
 */
package app.push

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.huawei.hms.push.HmsMessageService
import com.ixmeto.xs_push_plugin.vendor.XsPushService
import com.ixmeto.xspush.vendor.huawei.HwMessageService
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import plugin.push.XsPush
import java.time.Duration

/** The vendor channels on their own devices: what each hands the app's receiver or service. */
@RunWith(RobolectricTestRunner::class)
class PushVendorTest {

    private val app = RuntimeEnvironment.getApplication()

    init {
        // Each test is a new process for the push SDK, which Robolectric's kept statics are not.
        XsPush.getInstance().initialized = false
    }

    /**
     * Only message texts are kept, so assertions compare whole log lines.
     */
    private fun pushLogs() = ShadowLog.getLogsForTag("XS_PUSH_TAG").map { it.msg }

    /**
     * Build.BRAND is a static final field, so it is written through reflection.
     */
    private fun brand(name: String) = ReflectionHelpers.setStaticField(Build::class.java, "BRAND", name)

    @Test
    fun onVivoInitTurnsPushOnAndBothReceiversGetTheRegId() {
        brand("vivo")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        XsPush.getInstance().init(app, "gt-app", "1.0")
        // The vivo callbacks run on the main looper, so it is drained before the logs are read.
        shadowOf(Looper.getMainLooper()).idle()
        val regId = PushClient.getInstance(app).regId
        assertTrue(pushLogs().contains("vivo push init : 0; regId:$regId"))
        // Exactly two lines are expected, one for each receiver that gets the regId.
        assertEquals(2, pushLogs().count { it == "onReceiveRegId $regId" })
    }

    @Test
    fun onXiaomiGetuiRegistersTheXiaomiChannel() {
        brand("Xiaomi")
        XsPush.getInstance().init(app, "gt-app", "1.0")
        val regId = MiPushClient.getRegId(app)
        assertTrue(pushLogs().contains("获取小米regId成功，regId = $regId") && regId != null)
    }

    @Test
    fun onOppoTheGetuiServiceWaitsForTheRegisterId() {
        brand("OPPO")
        Robolectric.buildService(XsPushService::class.java, Intent()).create().startCommand(0, 1)
        // Runs main-looper tasks due within one second of fake time, covering a delayed regId
        // lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The line must carry text after the prefix, so an empty regId fails.
        assertTrue(pushLogs().any { it.startsWith("XsPushService regId: ") && it.length > "XsPushService regId: ".length })
    }

    @Test
    fun huaweiTokensReachTheMessageService() {
        val token = Intent().putExtra(HmsMessageService.TOKEN, "hms-token")
        Robolectric.buildService(HwMessageService::class.java, token).create().startCommand(0, 1)
        assertTrue(pushLogs().contains("onNewToken -> cmdMessage = hms-token"))
    }
}

/*
 * Robolectric test checking that saving the debug switch stores it in preferences and broadcasts
 * each change locally to a DebugToggleReceiver.
 */
package app.core

import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.host.Host
import app.logging.PrefsHolder
import app.webview.DebugToggleReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugConfigTest {

    @Before
    fun start() = Host.installProviders()

    @Test
    fun saveDebugSettingsStoresTheSwitchAndBroadcastsIt() {
        // Collects each switch value the receiver is given.
        val received = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            DebugToggleReceiver { received.add(it) },
            IntentFilter("com.ixmeto.action.localBoradcast.enableDebug")
        )

        DebugConfig.saveDebugSettings(true, false)
        assertTrue(DebugConfig.isDebugEnabled())
        // Reading with a default of true shows that the false developer flag was actually written.
        assertFalse(PrefsHolder.sharedPreferences.getBoolean("key_debug_developer", true))

        DebugConfig.saveDebugSettings(false, false)
        assertFalse(DebugConfig.isDebugEnabled())
        // Local broadcasts are delivered on the main looper, so it is idled before received is
        // checked; both changes then arrive in order.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), received)
    }
}

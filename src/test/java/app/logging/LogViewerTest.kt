/*
 * Writes two log lines, opens the log screen and checks several behaviours. Typing in the filter
 * box leaves only the line that matches, whatever its case. Tapping a row copies the bare message
 * to the clipboard and shows a toast. Turning the switch on empties the filter box. Rows are read
 * by laying out the list by hand.
 */
package app.logging

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import app.host.Host
import com.ixlelin.stock.android.R
import com.ixlelin.template.activity.MainActivity
import com.ixmeto.library.activity.LogActivity
import okhttp3.Interceptor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class LogViewerTest {

    private val looper = shadowOf(Looper.getMainLooper())

    private fun rows(list: RecyclerView): List<String> {
        // measure(0, 0) passes UNSPECIFIED for both sides. The fixed 1000×20000 layout then gives
        // room for many rows to bind as children.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 20000)
        // Only children bound by that layout are read, so a row beyond the laid-out height would
        // not count.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_log).text.toString() }
    }

    @Test
    fun logViewerFiltersAsYouTypeAndCopiesALine() {
        Host.installProviders()
        XsLogger.logError("payment failed: timeout")
        XsLogger.logInfo("page opened")
        val screen = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_log)
        screen.findViewById<EditText>(R.id.et_log).setText("PAYMENT")
        val shown = rows(list)
        assertEquals(1, shown.size)
        // The row shows a prefix before a colon, so only the end of the row text is checked.
        assertTrue(shown[0].endsWith(":payment failed: timeout"))
        list.getChildAt(0).performClick()
        looper.idle()
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy holds only the message, without the prefix the row shows.
        assertEquals("payment failed: timeout", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        screen.findViewById<SwitchCompat>(R.id.sw_log).isChecked = true
        assertEquals("", screen.findViewById<EditText>(R.id.et_log).text.toString())
    }
}

/*
 * Shares text to the WeChat Timeline and a downloaded file to a chat, then reads the requests
 * recorded by WeChatPage's proxy. The file is fetched from a local server, and the request must
 * point at it through a content URI under the app's wechatShare FileProvider authority.
 */
package app.share2

import app.host.Host
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
/** FileProvider keeps its roots for the process, so the shares run in a process of their own. */
class WxShareTest : WeChatPage() {

    @Test
    fun sharesReachWeChatInTheirScene() {
        weChat()
        // The scene name "WXSceneTimeline" maps to the SendMessageToWX.Req constant checked below.
        page.call("XSWxApi.shareText", "{\"text\":\"你好\",\"scene\":\"WXSceneTimeline\"}")
        assertEquals(ok, page.answer)
        val text = sent.last() as SendMessageToWX.Req
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, text.scene)
        assertEquals("你好", (text.message.mediaObject as WXTextObject).text)
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("%PDF")); start() }
        page.call("XSWxApi.shareFile", "{\"scene\":\"WXSceneSession\",\"fileUrl\":\"${server.url("/docs/report.pdf")}\",\"title\":\"报告\",\"description\":\"d\",\"thumbImageData\":\"AAAA\"}")
        // The file share finishes off the calling thread, so the test waits for the second
        // recorded request.
        Host.waitFor { sent.size == 2 }
        val file = (sent.last() as SendMessageToWX.Req).message.mediaObject as WXFileObject
        // The assertion message shows the actual path if it is not a content URI.
        assertTrue(file.filePath, file.filePath.startsWith("content://com.ixlelin.stock.android.wechatShare/"))
        server.shutdown()
    }
}

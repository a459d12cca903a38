package app.share2

import app.host.Host
import app.wxapi.holder.WxApiHolder
import com.ixmeto.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
/** FileProvider keeps its roots for the process, so the shares run in a process of their own. */
class WxShareTest {

    private val page = Host.page(Host.openMiniProgram("https://app.example/index.html").get())
    private val ok = "{\"data\":{},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}"

    /** What the WeChat app receives from this app's API object. */
    private val sent = mutableListOf<BaseReq>()

    private fun weChat() {
        page.call("XSWxApi.initWx", "{\"appId\":\"wx123\"}")
        assertNotNull(WxApiHolder.api)
        WxApiHolder.api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
            when (method.name) {
                "sendReq" -> sent.add(args[0] as BaseReq)
                "getWXAppSupportAPI" -> 0x27000D00
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        } as IWXAPI
    }

    @Test
    fun sharesReachWeChatInTheirScene() {
        weChat()
        page.call("XSWxApi.shareText", "{\"text\":\"你好\",\"scene\":\"WXSceneTimeline\"}")
        assertEquals(ok, page.answer)
        val text = sent.last() as SendMessageToWX.Req
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, text.scene)
        assertEquals("你好", (text.message.mediaObject as WXTextObject).text)
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("%PDF")); start() }
        page.call("XSWxApi.shareFile", "{\"scene\":\"WXSceneSession\",\"fileUrl\":\"${server.url("/docs/report.pdf")}\",\"title\":\"报告\",\"description\":\"d\",\"thumbImageData\":\"AAAA\"}")
        Host.waitFor { sent.size == 2 }
        val file = (sent.last() as SendMessageToWX.Req).message.mediaObject as WXFileObject
        assertTrue(file.filePath, file.filePath.startsWith("content://com.ixlelin.stock.android.wechatShare/"))
        server.shutdown()
    }
}

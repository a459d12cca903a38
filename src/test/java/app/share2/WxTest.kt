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
class WxTest {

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
    fun initOpensMiniProgramsAndPays() {
        page.call("XSWxApi.initWx", "{}")
        assertEquals("{\"flag\":\"fail\",\"code\":-1,\"msg\":\"调用失败，appId 为空\"}", page.answer)
        weChat()
        assertEquals("wx123", ShareConstants.path)
        page.call("XSWxApi.openMiniProgram", "{\"userName\":\"gh_1\",\"path\":\"pages/a\"}")
        val launch = sent.last() as WXLaunchMiniProgram.Req
        assertEquals("gh_1", launch.userName)
        assertEquals("pages/a", launch.path)
        page.call("XSWxApi.requestPayment", "{\"partnerId\":\"p\",\"prepayId\":\"pp\",\"packageInfo\":\"Sign=WXPay\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}")
        val pay = sent.last() as PayReq
        assertEquals("wx123", pay.appId)
        assertEquals("pp", pay.prepayId)
        val callback = page.callback
        Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
            .onResp(PayResp().apply { errCode = 0; errStr = "ok" })
        Host.waitFor { page.lastScript.orEmpty().startsWith(callback) }
        assertTrue(page.lastScript!!.contains("\"code\":0") && page.lastScript!!.contains("\"message\":\"ok\""))
        page.call("XSWxApi.requestPayment", "{\"partnerId\":\"p\"}")
        assertTrue(page.answer.contains("\"flag\":\"fail\""))
    }
}

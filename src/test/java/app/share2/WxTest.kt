/*
 * Covers the WeChat bridge beyond sharing. initWx without an appId fails, and after weChat() the
 * appId wx123 is kept in ShareConstants. Mini-program launches and payments are then recorded by
 * the proxy, and WXPayEntryActivity.onResp reports the payment result to the page's pending
 * callback.
 */
package app.share2

import app.host.Host
import com.ixmeto.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WxTest : WeChatPage() {

    @Test
    fun initOpensMiniProgramsAndPays() {
        page.call("XSWxApi.initWx", "{}")
        assertEquals("{\"flag\":\"fail\",\"code\":-1,\"msg\":\"调用失败，appId 为空\"}", page.answer)
        weChat()
        // The appId given to initWx is kept in ShareConstants, and later payments reuse it.
        assertEquals("wx123", ShareConstants.appId)
        page.call("XSWxApi.openMiniProgram", "{\"userName\":\"gh_1\",\"path\":\"pages/a\"}")
        val launch = sent.last() as WXLaunchMiniProgram.Req
        assertEquals("gh_1", launch.userName)
        assertEquals("pages/a", launch.path)
        page.call("XSWxApi.requestPayment", "{\"partnerId\":\"p\",\"prepayId\":\"pp\",\"packageInfo\":\"Sign=WXPay\",\"nonceStr\":\"n\",\"timeStamp\":\"1\",\"sign\":\"s\"}")
        // PayReq takes its appId from the stored "wx123" rather than from the call's arguments.
        val pay = sent.last() as PayReq
        assertEquals("wx123", pay.appId)
        assertEquals("pp", pay.prepayId)
        // The pending callback name is captured before the response, because the reply script
        // begins with it.
        val callback = page.callback
        Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
            .onResp(PayResp().apply { errCode = 0; errStr = "ok" })
        Host.waitFor { page.lastScript.orEmpty().startsWith(callback) }
        // errCode and errStr reach the page as "code" and "message".
        assertTrue(page.lastScript!!.contains("\"code\":0") && page.lastScript!!.contains("\"message\":\"ok\""))
        // A payment without prepayId and the other fields fails.
        page.call("XSWxApi.requestPayment", "{\"partnerId\":\"p\"}")
        assertTrue(page.answer.contains("\"flag\":\"fail\""))
    }
}

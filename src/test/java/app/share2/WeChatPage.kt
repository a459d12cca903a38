package app.share2

import app.host.Host
import app.wxapi.holder.WxApiHolder
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.junit.Assert.assertNotNull
import java.lang.reflect.Proxy

/** A mini-program page whose WeChat API object records what it sends to the WeChat app. */
abstract class WeChatPage {

    protected val page = Host.page(Host.openMiniProgram("https://app.example/index.html").get())
    protected val ok = "{\"data\":{},\"flag\":\"success\",\"code\":0,\"msg\":\"成功\"}"

    /** What the WeChat app receives from this app's API object. */
    protected val sent = mutableListOf<BaseReq>()

    protected fun weChat() {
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
}

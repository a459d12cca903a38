/*
 * Holds the process-wide WeChat API instance, which is null until something assigns it.
 */
package app.wxapi.holder

import com.tencent.mm.opensdk.openapi.IWXAPI

object  WxApiHolder  {
    var api: IWXAPI? = null

    val wxApi get() = api
}

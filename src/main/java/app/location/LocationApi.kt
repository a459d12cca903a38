/*
 * Exposes one JavaScript-callable call, getLocation, that gets a single device position through
 * the AMap location SDK and returns it to the web page. It reads an optional timeout in seconds,
 * records privacy consent with the SDK, asks for fine location permission, and only then builds a
 * one-shot high-accuracy client. The client's listener turns the location into a map of named
 * fields, passes it to the callback wrapped in BaseResult, and destroys the client. Success
 * reports code 0 with "success"; permission denial, a failed fix, a null location and a thrown
 * exception all report code -1 with "fail" and a message.
 */
package app.location

import android.webkit.JavascriptInterface
import app.callback.ResultCallback
import app.logging.XsLogger
import app.permission.impl.FineLocationPermission
import app.permission.requestPermission
import app.web.BasePlugin
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult

class LocationApi : BasePlugin() {

    override val pluginName: String = "XSLocationApi"

    @JavascriptInterface
    fun getLocation(params: JsonObject, callBack: ResultCallback<BaseResult<Map<String, Any>>>) {
        (params.get("timeout")?.asInt ?: 30).also { timeout ->
            // 设置是否已经弹出隐私政策接口，设置是否取得用户同意
            AMapLocationClient.updatePrivacyShow(activity, true, true)
            AMapLocationClient.updatePrivacyAgree(activity, true)
            // The lambda receives whether the permission was granted; on false the client is never
            // created and the failure is reported at once.
            FineLocationPermission().requestPermission(activity) {
                if (!it) {
                    callBack.onResult(BaseResult(null, "fail", -1, "权限获取失败"))
                } else {
                    // Constructing the client, setting its options and starting it all run inside
                    // this try, so any exception they throw becomes a fail result instead of
                    // escaping to the JavaScript bridge.
                    try {
                        AMapLocationClient(appContext)
                            .apply {
                                // Options and listener are set before startLocation, so the first
                                // and only fix already uses these settings and reaches the
                                // listener.
                                setLocationOption(
                                    AMapLocationClientOption().also {
                                        // 设置定位模式为高精度模式
                                        it.locationMode =
                                            AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                                        // 设置http请求超时时间
                                        it.httpTimeOut = 1000L * timeout
                                        // 设置是否返回最近3秒的缓存数据
                                        it.isOnceLocationLatest = true
                                        // 设置是否单次定位，默认为false(false为连续定位)。
                                        it.isOnceLocation = true
                                    }
                                )
                            }
                            .apply { setLocationListener { aMapLocation ->
                                if (aMapLocation != null) {
                                    XsLogger.logDebug("${XsLogger.simpleNameOf(this@LocationApi)} aMapLocation: ${aMapLocation.toStr()}")
                                    // The map is filled only when the fix succeeded; every failure
                                    // path sends null data.
                                    val data = hashMapOf<String, Any>()
                                    // errorCode 为 0 表示定位成功
                                    if (aMapLocation.errorCode == AMapLocation.LOCATION_SUCCESS) {
                                        // These keys are what the web page reads, so renaming one
                                        // changes the result the JavaScript side sees.
                                        data["address"] = aMapLocation.address // 完整的地址
                                        data["city"] = aMapLocation.city // 城市
                                        data["altitude"] = aMapLocation.altitude // 高度
                                        data["province"] = aMapLocation.province // 省
                                        data["street"] = aMapLocation.street // 街道
                                        data["streetNum"] = aMapLocation.streetNum // 门牌号
                                        data["district"] = aMapLocation.district // 区
                                        data["precision"] = aMapLocation.accuracy // 精度
                                        data["latitude"] = aMapLocation.latitude // 纬度
                                        data["longitude"] = aMapLocation.longitude // 经度
                                        data["deviceTime"] = aMapLocation.time // 获取定位时间
                                        data["direction"] = aMapLocation.bearing // 方向角 0-360°
                                        data["speed"] = aMapLocation.speed // 速度 单位为m/s
                                        data["cityCode"] = aMapLocation.cityCode // 城市编码
                                        data["adCode"] = aMapLocation.adCode // 区域编码
                                        // On this branch err always equals
                                        // AMapLocation.LOCATION_SUCCESS.
                                        data["err"] = aMapLocation.errorCode // 定位状态码
                                        data["info"] = aMapLocation.errorInfo // 定位描述
                                        callBack.onResult(BaseResult(data, "success", 0, "成功"))
                                    } else {
                                        // For example, error code 12 yields the message
                                        // "errorCode:12 —— errorMsg:" followed by the SDK's error
                                        // info.
                                        val msg = "errorCode:${aMapLocation.errorCode} —— errorMsg:${aMapLocation.errorInfo}"
                                        callBack.onResult(BaseResult(null, "fail", -1, msg))
                                    }
                                } else {
                                    callBack.onResult(BaseResult(null, "fail", -1, "aMapLocation 回调为空"))
                                }
                                // One fix per call, so the client is released once it has answered.
                                onDestroy()
                            }}
                            .apply {
                                // 启动定位
                                startLocation()
                            }
                    } catch (e: Exception) {
                        // Falls back to a fixed message when the exception carries none.
                        val msg = e.message ?: "执行定位出错"
                        callBack.onResult(BaseResult(null, "fail", -1, msg))
                    }
                }
            }
        }
    }
}

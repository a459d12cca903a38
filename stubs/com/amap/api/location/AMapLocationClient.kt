/*
 * Stand-in for AMap's location SDK (com.amap.api.location), which no registry here serves. The
 * client takes one fix from Android's own location service (GPS, else the network provider) and
 * reports it, or a failure code, to its listener, with the address that Android's Geocoder gives
 * for the fix. cityCode and adCode stay empty: Android has no source for AMap's codes.
 */
package com.amap.api.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

class AMapLocationClient(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val geocoder = Geocoder(context)
    private val handler = Handler(Looper.getMainLooper())
    private var option = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun startLocation() {
        handler.post {
            val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .firstOrNull { locationManager.isProviderEnabled(it) }
                ?: return@post report(AMapLocation.failure(13, "定位失败，没有可用的定位来源"))
            try {
                val last = locationManager.getLastKnownLocation(provider)
                if (option.isOnceLocationLatest && last != null &&
                    System.currentTimeMillis() - last.time <= 3000
                ) return@post reportFix(last)
                val single = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        handler.removeCallbacksAndMessages(null)
                        locationManager.removeUpdates(this)
                        reportFix(location)
                    }
                }
                locationManager.requestLocationUpdates(provider, 0L, 0f, single, Looper.getMainLooper())
                handler.postDelayed({
                    locationManager.removeUpdates(single)
                    report(AMapLocation.failure(4, "定位超时"))
                }, option.httpTimeOut)
            } catch (e: SecurityException) {
                report(AMapLocation.failure(12, "缺少定位权限"))
            }
        }
    }

    /** Looks the fix's address up off the main thread (Geocoder may ask a server), then reports both. */
    private fun reportFix(location: Location) {
        Thread {
            @Suppress("DEPRECATION")
            val place = runCatching {
                if (Geocoder.isPresent()) geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull() else null
            }.getOrNull()
            handler.post { report(AMapLocation(location, place)) }
        }.start()
    }

    /** Ends the client: a fix still pending is dropped and the listener is let go. */
    fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        listener = null
    }

    private fun report(location: AMapLocation) {
        listener?.onLocationChanged(location)
    }

    companion object {
        /**
         * Both privacy calls do nothing in this stub, and the client locates without them. AMap's
         * SDK records the consent state that these calls pass.
         */
        @JvmStatic
        fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {}

        @JvmStatic
        fun updatePrivacyAgree(context: Context, isAgree: Boolean) {}
    }
}

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}

class AMapLocationClientOption {
    enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    /**
     * The mode is never read here. The provider is GPS when it is enabled, else the network
     * provider, whereas AMap's client picks its location sources by this mode.
     */
    var locationMode = AMapLocationMode.Hight_Accuracy
    var httpTimeOut = 30000L
    var isOnceLocationLatest = false
    /**
     * This flag is not read either. Each startLocation gives at most one fix, whereas AMap's
     * client, with this left false, keeps locating at its interval until it is stopped.
     */
    var isOnceLocation = false
}

class AMapLocation private constructor(
    val errorCode: Int,
    val errorInfo: String,
    private val fix: Location?,
    private val place: Address? = null
) {
    constructor(location: Location, place: Address?) : this(LOCATION_SUCCESS, "success", location, place)

    val address get() = place?.getAddressLine(0) ?: ""
    val city get() = place?.locality ?: ""
    val province get() = place?.adminArea ?: ""
    val street get() = place?.thoroughfare ?: ""
    val streetNum get() = place?.subThoroughfare ?: ""
    val district get() = place?.subLocality ?: ""
    val cityCode = ""
    val adCode = ""
    val altitude get() = fix?.altitude ?: 0.0
    val accuracy get() = fix?.accuracy ?: 0f
    val latitude get() = fix?.latitude ?: 0.0
    val longitude get() = fix?.longitude ?: 0.0
    val time get() = fix?.time ?: 0L
    val bearing get() = fix?.bearing ?: 0f
    val speed get() = fix?.speed ?: 0f

    fun toStr() = "errorCode=$errorCode, errorInfo=$errorInfo, latitude=$latitude, longitude=$longitude"

    companion object {
        const val LOCATION_SUCCESS = 0

        internal fun failure(code: Int, info: String) = AMapLocation(code, info, null)
    }
}

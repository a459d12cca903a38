/*
 * Starts turn-by-turn routing in one of three external map apps. Each method builds that app's URI
 * from the destination coordinates, launches it with startActivity and then closes the bottom
 * sheet the user picked from. A launch failure, such as no app handling the URI, is caught and
 * shown as a toast posted through runOnMainThread. Coordinates arrive as strings and are put into
 * the URI unchanged.
 */
package app.device

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.logging.ToastAction
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.util.runOnMainThread

object MapNavigator {
    /**
     * 打开百度地图导航
     */
    fun openBaiduRoute(
        activity: Activity,
        longitude: String,
        latitude: String,
        bottomSheetDialog: BottomSheetDialog,
        v: View
    ) {
        try {
            // Destination is written latitude first, for example destination=39.9,116.4;
            // coord_type declares the pair as gcj02.
            val stringBuffer = StringBuffer("baidumap://map/direction")
            stringBuffer.append("?coord_type=gcj02")
            stringBuffer.append("&destination=$latitude,$longitude")
            stringBuffer.append("&src=${activity.packageName}")
            val intent = Intent()
            intent.data = Uri.parse(stringBuffer.toString())
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            runOnMainThread(ToastAction(activity, "百度地图打开失败，请选择其他地图软件或手动打开百度地图导航"))
        }
        // Dismissed whether or not the launch succeeded, so the sheet never stays open after a
        // choice.
        bottomSheetDialog.dismiss()
    }

    /**
     * 打开高德地图导航
     */
    fun openAmapRoute(
        activity: Activity,
        longitude: String,
        latitude: String,
        bottomSheetDialog: BottomSheetDialog,
        v: View
    ) {
        try {
            val stringBuffer = StringBuffer("amapuri://route/plan")
            // Amap takes latitude and longitude as separate dlat and dlon parameters, not as one
            // pair.
            stringBuffer.append("?sourceApplication=${activity.packageName}")
            stringBuffer.append("&dlat=$latitude")
            stringBuffer.append("&dlon=$longitude")
            stringBuffer.append("&dev=0")
            stringBuffer.append("&t=0")
            val intent = Intent()
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // Same package name as MapApp.GAO_DE; it limits the intent to that app alone.
            intent.setPackage("com.autonavi.minimap")
            intent.data = Uri.parse(stringBuffer.toString())
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            runOnMainThread(ToastAction(activity, "高德地图打开失败，请选择其他地图软件或手动打开百度地图导航"))
        }
        bottomSheetDialog.dismiss()
    }

    /**
     * 打开腾讯地图导航
     */
    fun openTencentRoute(
        activity: Activity,
        longitude: String,
        latitude: String,
        tencentReferer: String,
        bottomSheetDialog: BottomSheetDialog,
        v: View,
    ) {
        try {
            val stringBuffer = StringBuffer("qqmap://map/routeplan")
            stringBuffer.append("?type=drive")
            // The start is left to the app's own current location, and referer carries the
            // caller-supplied key.
            stringBuffer.append("&fromcoord=CurrentLocation")
            stringBuffer.append("&tocoord=$latitude,$longitude")
            stringBuffer.append("&referer=$tencentReferer")
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(stringBuffer.toString())
            activity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            runOnMainThread(ToastAction(activity, "腾讯地图打开失败，请选择其他地图软件或手动打开百度地图导航"))
        }
        bottomSheetDialog.dismiss()
    }

    /**
     * Closes the sheet without launching any app.
     */
    fun dismissBottomSheet(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

}

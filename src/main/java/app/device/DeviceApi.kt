/*
 * Exposes device operations (cache, screen brightness, keyboard, dialer, browser, map apps,
 * settings pages, clipboard, keep-screen-on, vibration) to web page script as a plugin whose
 * methods carry @JavascriptInterface. Each method reads its arguments from the JsonObject and
 * reports through the callback with a BaseResult whose code is 0 and status "success", or -1 and
 * "fail" with a Chinese message. Methods work against the inherited mActivity, appContext and
 * webView. Some steps are posted with runOnMainThread, and brightness changes also write a value
 * kept outside this class.
 */
package app.device

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult

import com.blankj.utilcode.util.Utils
import com.ixlelin.stock.android.R

import app.util.runOnMainThread

import app.callback.ResultCallback
import app.core.DebugConfig
import app.dialog.LoadingDialog
import app.logging.XsLogger
import app.logging.ToastAction
import app.ui.defaults.UnsetDefaults
import app.web.BasePlugin

import java.math.BigDecimal
import java.util.HashMap

/**
 * 设备相关API
 * 清理本地缓存
 * 获取本地缓存信息
 * 获取当前屏幕亮度
 * 关闭输入法键盘
 * 拨打电话
 * 打开URL
 * 第三方地图
 * 打开当前app的设置界面
 * 读取剪切板
 * 点亮屏幕
 * 设置当前屏幕亮度
 * 震动
 * 写入剪切板
 */
class DeviceApi : BasePlugin() {
    override val pluginName: String = "XSDeviceApi"

    /**
     * 清理本地缓存
     */
    @JavascriptInterface
    fun cleanCache(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // The loading dialog, both deletions and the callback all run inside this one posted
        // block, so the callback fires only after deletion has finished and the dialog is gone.
        // The params argument is not read.
        runOnMainThread {
            val loadingDialog = LoadingDialog(mActivity)
            loadingDialog.show()
            val appCtx = appContext
            // 清除cache目录下的文件
            FileUtil.deleteDir(appCtx.cacheDir)
            // 清除外存中的缓存文件
            // sd卡已挂载
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // The external cache is cleared only when external storage reports MEDIA_MOUNTED;
                // otherwise only the internal cacheDir is emptied.
                FileUtil.deleteDir(appCtx.externalCacheDir)
            }
            loadingDialog.dismiss()
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    /**
     * 获取本地缓存信息
     */
    @JavascriptInterface
    fun getCacheSize(params: JsonObject, callBack: ResultCallback<BaseResult<Map<String?, Any?>>>) {
        val map = HashMap<String?, Any?>()

        val appCtx = appContext
        // 获取app缓存目录下的文件size
        var cacheSize = FileUtil.calculateSize(appCtx.cacheDir)
        // sd卡已挂载
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            // The total is the internal cache size plus the external cache size, and the external
            // part is added only when storage is mounted, matching cleanCache.
            cacheSize += FileUtil.calculateSize(appCtx.externalCacheDir)
        }

        // Despite its name this holds the final label. Each level divides by 1024, and the first
        // unit at which the next division falls below 1 is used. For example, 1,572,864 bytes
        // gives 1536 KB, then 1.5 MB, then about 0.0015 GB, which is below 1, so the label is
        // "1.50MB".
        var stringBuilder: String
        val cacheSizeD = cacheSize.toDouble()
        val kiloBytes = cacheSizeD / 1024
        if (kiloBytes < 1) {
            // cacheSizeD is a Double, so this branch is not rounded and prints a trailing ".0",
            // e.g. 512 bytes becomes "512.0Byte".
            stringBuilder = "${cacheSizeD}Byte"
        } else {
            val megaBytes = kiloBytes / 1024
            if (megaBytes < 1) {
                // BigDecimal is built from the Double's string form, rounded HALF_UP to two
                // places, and printed with toPlainString so no exponent appears. For example, 1536
                // bytes gives "1.50KB".
                stringBuilder = "${BigDecimal(kiloBytes.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()}KB"
            } else {
                val gigaBytes = megaBytes / 1024
                if (gigaBytes < 1) {
                    stringBuilder = "${BigDecimal(megaBytes.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()}MB"
                } else {
                    val teraBytes = gigaBytes / 1024
                    if (teraBytes < 1) {
                        stringBuilder = "${BigDecimal(gigaBytes.toString()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()}GB"
                    } else {
                        // Here the BigDecimal is built from the Double itself rather than its
                        // string form, so it starts from the exact binary value before the
                        // two-place HALF_UP rounding.
                        stringBuilder = "${BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()}TB"
                    }
                }
            }
        }

        // The page receives the label under the key "size", not a raw byte count.
        map["size"] = stringBuilder
        callBack.onResult(BaseResult(map, "success", 0, "成功"))
    }

    /**
     * 获取当前屏幕亮度
     *
     * return 亮度
     */
    @JavascriptInterface
    fun getScreenBrightness(params: JsonObject, callBack: ResultCallback<BaseResult<Map<String?, Any?>>>) {
        val map = HashMap<String?, Any?>()
        val window = mActivity.window
        val attributes = window.attributes
        // A negative window brightness means the window has no override, so the system brightness
        // setting is read instead. That setting is an integer on the same 0–255 scale used below.
        val screenBrightness = attributes.screenBrightness
        var value: Int
        if (screenBrightness < 0) {
            try {
                value = Settings.System.getInt(Utils.getApp().contentResolver, Settings.System.SCREEN_BRIGHTNESS)
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                // If the system setting cannot be found, brightness is reported as 0.
                value = 0
            }
        } else {
            // For example, an override of 0.5 becomes 127 after truncation to Int, so the page
            // receives 127/255 ≈ 0.498 rather than exactly 0.5.
            value = (screenBrightness * 255).toInt()
        }
        // Both branches end as an integer from 0 to 255, and this division normalises it to a
        // Float from 0 to 1.
        map["value"] = value / 255.0f
        callBack.onResult(BaseResult(map, "success", 0, "成功"))
    }

    /**
     * 关闭输入法键盘
     */
    @JavascriptInterface
    fun hideKeyboard(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // Focus is moved to the web view, and its window token is then given to the input method
        // manager. The success callback is sent whatever hideSoftInputFromWindow returns.
        webView.requestFocus(View.FOCUS_DOWN)
        val inputManager = appContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(webView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 拨打电话
     *
     * @param phone 手机号码
     */
    @JavascriptInterface
    fun makePhoneCall(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val phone = params.get("phone")?.asString
        // A missing or empty phone fails without starting anything. ACTION_DIAL only opens the
        // dialer with the number filled in, and the string is placed after "tel:" as given.
        if (phone?.isNotEmpty() == true) {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            mActivity.startActivity(intent)
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        } else {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，phone 为空"))
        }
    }

    /**
     * 打开URL
     *
     * @param url url
     */
    @JavascriptInterface
    fun openBrowser(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val url = params.get("url")?.asString
        if (url?.isNotEmpty() == true) {
            try {
                val intent = Intent()
                // The action string is the value of ACTION_VIEW. With component and selector both
                // null, the target is found from action, the BROWSABLE category and the data URI
                // alone.
                intent.action = "android.intent.action.VIEW"
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.component = null
                intent.selector = null
                val contentUrl = Uri.parse(url)
                intent.data = contentUrl
                mActivity.startActivity(intent)
            } catch (e: Exception) {
                // Any exception from parsing or starting the activity, such as no app handling the
                // URI, shows a toast and reports fail. The return stops the success callback below
                // from also being sent.
                e.printStackTrace()
                runOnMainThread(ToastAction(mActivity, "跳转外部浏览器失败,请手动去打开"))
                callBack.onResult(BaseResult(null, "fail", -1, "跳转外部浏览器失败,请手动去打开"))
                return
            }
        } else {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，url 为空"))
            return
        }

        // Reached only when startActivity returned without throwing.
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 第三方地图
     */
    @JavascriptInterface
    fun openMapApp(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val longitude = params.get("longitude")?.asString
        val latitude = params.get("latitude")?.asString
        // A missing tencentReferer becomes empty, and an empty value hides the Tencent option even
        // when that app is installed.
        val tencentReferer = params.get("tencentReferer")?.asString ?: ""
        if (longitude.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，longitude 为空"))
            return
        }
        if (latitude.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，latitude 为空"))
            return
        }
        val context = mActivity
        // 打开地图软件和地址
        val mapApps = MapApp.values()
        // Keeps only the MapApp values whose packageName matches an installed package. The
        // installed-package list is fetched again for each MapApp value.
        val installedMapList = mapApps
            .filter { m -> context.packageManager.getInstalledPackages(0).any { it.packageName == m.packageName } }
            .toMutableList()
        XsLogger.logInfo("MapUtils installedMapList:$installedMapList")
        if (installedMapList.isEmpty()) {
            // When no map app is found, the user gets a toast, yet the callback below still
            // reports success.
            runOnMainThread(ToastAction(context, "本机未安装第三方地图软件"))
        } else {
            val bottomSheetDialog = BottomSheetDialog(context, 0)
            bottomSheetDialog.setCancelable(true)
            bottomSheetDialog.setContentView(R.layout.layout_bottom_sheet_map)
            // Each option row is shown only if its app was found. Click listeners are attached to
            // every row, but hidden rows cannot be tapped.
            if (installedMapList.contains(MapApp.BAI_DU)) {
                bottomSheetDialog.findViewById<TextView>(R.id.tv_map_baidu)?.visibility = View.VISIBLE
            } else {
                bottomSheetDialog.findViewById<TextView>(R.id.tv_map_baidu)?.visibility = View.GONE
            }
            if (installedMapList.contains(MapApp.GAO_DE)) {
                bottomSheetDialog.findViewById<TextView>(R.id.tv_map_gaode)?.visibility = View.VISIBLE
            } else {
                bottomSheetDialog.findViewById<TextView>(R.id.tv_map_gaode)?.visibility = View.GONE
            }
            if (installedMapList.contains(MapApp.TENCENT) && !TextUtils.isEmpty(tencentReferer)) {
                bottomSheetDialog.findViewById<TextView>(R.id.tv_map_tencent)?.visibility = View.VISIBLE
            } else {
                bottomSheetDialog.findViewById<TextView>(R.id.tv_map_tencent)?.visibility = View.GONE
            }
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_baidu)
                ?.setOnClickListener { MapNavigator.openBaiduRoute(context, longitude, latitude, bottomSheetDialog, it) }
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_gaode)
                ?.setOnClickListener { MapNavigator.openAmapRoute(context, longitude, latitude, bottomSheetDialog, it) }
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_tencent)?.setOnClickListener {
                MapNavigator.openTencentRoute(
                    context,
                    longitude,
                    latitude,
                    tencentReferer,
                    bottomSheetDialog,
                    it
                )
            }
            bottomSheetDialog.findViewById<TextView>(R.id.tv_map_cancel)
                ?.setOnClickListener { MapNavigator.dismissBottomSheet(bottomSheetDialog, it) }
            bottomSheetDialog.show()
        }
        // Success is reported once the sheet is shown or the toast is posted, before the user
        // picks an app or cancels, so the result says nothing about the choice.
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 打开当前app的设置界面
     */
    @JavascriptInterface
    fun openSetting(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        try {
            val intent = Intent()
            // ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI for this app's own package
            // opens its app details page.
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.parse("package:" + mActivity.packageName)
            mActivity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            runOnMainThread(ToastAction(mActivity, "跳转设置界面失败,请手动去打开"))
            callBack.onResult(BaseResult(null, "fail", -1, "跳转设置界面失败,请手动去打开"))
            return
        }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 打开系统设置
     */
    @JavascriptInterface
    fun openSystemSetting(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        try {
            val intent = Intent()
            // This targets the Settings activity in the settings package by explicit component. If
            // a device has no such activity, startActivity throws and the catch reports fail.
            intent.component = ComponentName("com.android.settings", "com.android.settings.Settings")
            intent.action = "android.intent.action.VIEW"
            mActivity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            runOnMainThread(ToastAction(mActivity, "跳转设置界面失败,请手动去打开"))
            callBack.onResult(BaseResult(null, "fail", -1, "跳转设置界面失败,请手动去打开"))
            return
        }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 读取剪切板
     *
     * @return 剪切板内的内容
     */
    @JavascriptInterface
    fun readClipBoard(params: JsonObject, callBack: ResultCallback<BaseResult<Map<String?, Any?>>>) {
        val map = HashMap<String?, Any?>()
        val appCtx = appContext
        var content = ""
        // content stays empty when there is no clipboard service, no primary clip, a clip with
        // zero items, or a first item without text. Only the first item is read.
        if (appCtx.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
            val cmb = appCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (cmb.hasPrimaryClip() && (cmb.primaryClip?.itemCount ?: 0) > 0) {
                // 非文本内容（如 URI）没有 text
                content = cmb.primaryClip!!.getItemAt(0).text?.toString() ?: ""
            }
        }
        map["content"] = content
        callBack.onResult(BaseResult(map, "success", 0, "成功"))
    }

    /**
     * 点亮屏幕
     *
     * @param keepScreenOn true 不锁屏
     */
    @JavascriptInterface
    fun setKeepScreenOn(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // A missing key yields null and fails at once. The flag is then set or cleared on
        // mActivity's window only, and the callback is sent from inside the posted block after the
        // change.
        val keepScreenOn = params.get("keepScreenOn")?.asBoolean
        if (keepScreenOn == null) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，keepScreenOn 为空"))
            return
        }
        runOnMainThread {
            if (keepScreenOn) {
                mActivity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                mActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    /**
     * 设置当前屏幕亮度
     *
     * @param value 0 - 1
     */
    @JavascriptInterface
    fun setScreenBrightness(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // The accepted range is 0 to 1 inclusive, so both 0 and 1 pass, and 1.2 fails with the
        // "greater than 1" message.
        val value = params.get("value")?.asFloat
        if (value == null) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，value 为空"))
            return
        }
        if (value < 0) {
            callBack.onResult(BaseResult(null, "fail", -1, "value 参数不能小于 0"))
            return
        }
        if (value > 1) {
            callBack.onResult(BaseResult(null, "fail", -1, "value 参数不能大于 1"))
            return
        }
        runOnMainThread {
            // The value is stored in UnsetDefaults.unsetFloat and then applied to every activity
            // in DebugConfig.activityStack, not just mActivity.
            UnsetDefaults.unsetFloat = value
            DebugConfig.activityStack.forEach {
                val window = it.window
                val attributes = window.attributes
                attributes.screenBrightness = value
                // The modified LayoutParams are assigned back to the window because changing the
                // object alone does not make the window apply the new brightness.
                window.attributes = attributes
            }
            callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
        }
    }

    /**
     * 震动
     *
     * @param time 震动时长，默认15ms
     */
    @JavascriptInterface
    fun vibrate(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // The duration is in milliseconds and defaults to 15 when absent. Values from 0 to 1000
        // inclusive are accepted, e.g. 2000 fails.
        val time = params.get("time")?.asLong ?: 15L
        if (time < 0) {
            callBack.onResult(BaseResult(null, "fail", -1, "time 参数不能小于 0"))
            return
        }
        if (time > 1000) {
            callBack.onResult(BaseResult(null, "fail", -1, "time 参数不能大于 1000"))
            return
        }
        val vibrator = appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Devices without a vibrator fail here instead of calling vibrate.
        if (!vibrator.hasVibrator()) {
            callBack.onResult(BaseResult(null, "fail", -1, "当前设备无振动器"))
            return
        }
        // This is the single-duration vibrate overload, so it gives one pulse of the given length
        // with no pattern or amplitude.
        vibrator.vibrate(time)
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 写入剪切板
     *
     * @param content 写入内容
     */
    @JavascriptInterface
    fun writeClipBoard(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // A missing or empty content fails before the clipboard is touched.
        val content = params.get("content")?.asString
        if (content.isNullOrEmpty()) {
            callBack.onResult(BaseResult(null, "fail", -1, "调用失败，content 为空"))
            return
        }
        val appCtx = appContext
        if (appCtx.getSystemService(Context.CLIPBOARD_SERVICE) != null) {
            val clipboardManager = appCtx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip is plain text with a fixed label; the label has no effect on the text that
            // is pasted.
            val clipData = ClipData.newPlainText("示例应用", content)
            clipboardManager.setPrimaryClip(clipData)
            runOnMainThread(ToastAction(appCtx, "复制成功"))
        } else {
            runOnMainThread(ToastAction(appCtx, "获取剪切板管理器失败"))
        }
        // Success is reported even when the clipboard manager was unavailable and only the failure
        // toast was shown.
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }
}

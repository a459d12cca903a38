/*
 * Exposes loading indicators and short tips to web page JavaScript under the plugin name
 * "XSLoadApi". Every method does its UI work inside runOnMainThread and reports a BaseResult to
 * the callback. The small loading popup and showToast share the single ToastUtils popup slot: each
 * cancels the timer and dismisses the current popup before registering its own, and dismissLoading
 * empties that slot. Full-screen loading goes through webView instead, started by showFullLoading
 * and ended by dismissFullLoading.
 */
package app.bridge.loading

import android.view.View
import android.webkit.JavascriptInterface
import app.toast.ToastUtils.Companion.instance as ToastUtils
import com.ixlelin.stock.android.R
import app.toast.view.ToastPopup
import app.toast.view.ToastPosition
import app.callback.ResultCallback
import app.web.BasePlugin
import app.util.runOnMainThread
import com.google.gson.JsonObject
import com.ixmeto.library.entity.BaseResult

/**
 * 加载页交互处理 API
 */
class XsLoadApi : BasePlugin() {
    /**
     * Callers must match this exact casing, which differs from the class name XsLoadApi.
     */
    override val pluginName: String
        get() = "XSLoadApi"

    /**
     * 显示加载框
     *
     * @param params 请求参数
     * @param callBack 回调
     */
    @JavascriptInterface
    fun showLoading(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // A missing hint falls back to the default text here, whereas the showSuccess, showError,
        // showInfo and showToast methods reject a missing hint.
        val hint = params["hint"]?.asString ?: "加载中"
        runOnMainThread {
            // Clearing the timer and the current popup first keeps at most one popup registered in
            // ToastUtils.
            ToastUtils.cancelTimer()
            ToastUtils.dismissPopup()
            val popup = ToastPopup(activity)
            popup.binding.toastLoading.visibility = View.VISIBLE
            popup.setMessage(hint)
            // Together with the interceptor below, this lets the popup take touches while loading
            // is shown instead of passing them through.
            popup.isFocusable = true
            popup.isOutsideTouchable = true
            popup.isTouchable = true
            // 拦截弹窗上的触摸事件
            popup.setTouchInterceptor { _, _ -> true }
            popup.show(ToastPosition.CENTER)
            // Registering the popup is what lets dismissLoading, or a later toast, find and close
            // it; no dismiss timer is started, so it stays until one of them runs.
            ToastUtils.popup = popup
            // Set only after show and registration; ToastUtils.dismissPopup sets it back to true
            // before it dismisses, so only the user's dismissal is refused.
            popup.dismissible = false
        }
        // The callback fires once runOnMainThread returns, not when the popup is confirmed
        // visible.
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 显示全屏加载框
     *
     * @param params 请求参数
     * @param callBack 回调
     */
    @JavascriptInterface
    fun showFullLoading(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString ?: "加载中"
        runOnMainThread {
            // Full-screen loading never touches ToastUtils, so dismissLoading cannot close it;
            // only dismissFullLoading does.
            webView.showFullLoading = true
            webView.showLoading(msg = hint, fullLoading = true)
        }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 关闭加载框
     *
     * @param params 请求参数
     * @param callBack 回调
     */
    @JavascriptInterface
    fun dismissLoading(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread {
            ToastUtils.cancelTimer()
            ToastUtils.dismissPopup()
        }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 关闭全屏加载框
     *
     * @param params 请求参数
     * @param callBack 回调
     */
    @JavascriptInterface
    fun dismissFullLoading(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        runOnMainThread { webView.finishLoading() }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 显示提示框（成功）
     *
     * @param params 请求参数
     * @param callBack 回调
     */
    @JavascriptInterface
    fun showSuccess(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString
        // A missing duration becomes 0 and is passed unchanged to ToastUtils.show.
        val duration = params["duration"]?.asInt ?: 0
        // For a hint of "" or no hint, the call returns code -1 with null data and nothing is
        // shown.
        if (hint.isNullOrEmpty()) {
            callBack.onResult(BaseResult<Unit>(null, "fail", -1, "调用失败，hint 为空"))
            return
        }
        // Only the drawable differs between showSuccess, showError and showInfo.
        runOnMainThread { ToastUtils.show(activity, hint, duration, R.drawable.toast_success) }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 显示提示框（错误）
     *
     * @param params 请求参数
     * @param callBack 回调
     */
    @JavascriptInterface
    fun showError(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString
        val duration = params["duration"]?.asInt ?: 0
        if (hint.isNullOrEmpty()) {
            callBack.onResult(BaseResult<Unit>(null, "fail", -1, "调用失败，hint 为空"))
            return
        }
        runOnMainThread { ToastUtils.show(activity, hint, duration, R.drawable.toast_error) }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 显示提示框（信息）
     *
     * @param params 请求参数
     * @param callBack 回调
     */
    @JavascriptInterface
    fun showInfo(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString
        val duration = params["duration"]?.asInt ?: 0
        if (hint.isNullOrEmpty()) {
            callBack.onResult(BaseResult<Unit>(null, "fail", -1, "调用失败，hint 为空"))
            return
        }
        runOnMainThread { ToastUtils.show(activity, hint, duration, R.drawable.toast_info) }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }

    /**
     * 显示 Toast 提示消息
     *
     * @param params 请求参数
     * @param callBack 回调
     */
    @JavascriptInterface
    fun showToast(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val hint = params["hint"]?.asString
        // The match is case-sensitive: "Top" gives TOP, but "top", an unknown value or no value
        // gives CENTER.
        val position = when (params["position"]?.asString) {
            "Top" -> ToastPosition.TOP
            "Bottom" -> ToastPosition.BOTTOM
            else -> ToastPosition.CENTER
        }
        val duration = params["duration"]?.asInt ?: 0
        if (hint.isNullOrEmpty()) {
            callBack.onResult(BaseResult<Unit>(null, "fail", -1, "调用失败，hint 为空"))
            return
        }
        runOnMainThread {
            ToastUtils.cancelTimer()
            ToastUtils.dismissPopup()
            val popup = ToastPopup(activity)
            popup.setMessage(hint)
            popup.show(position)
            ToastUtils.popup = popup
            // 未指定时长时默认 3 秒后关闭
            ToastUtils.startDismissTimer(if (duration <= 0) 3000L else duration * 1000L)
        }
        callBack.onResult(BaseResult(Unit, "success", 0, "成功"))
    }
}

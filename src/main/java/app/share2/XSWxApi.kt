/*
 * Bridges JavaScript calls from a web page to the WeChat Open SDK. initWx creates the SDK handle
 * and stores it in WxApiHolder; every other call checks that holder first, then validates its
 * JsonObject params, builds an SDK request and answers through the ResultCallback. Payment results
 * arrive later: requestPayment registers a PayResultReceiver with LocalBroadcastManager, and a
 * local broadcast carrying ACTION_WX_PAY_RESULT is turned into a success payload. Share calls that
 * take a thumbnail decode it from base64 or fetch it through openImageStream, scale it to a
 * THUMB_SIZE square and attach it as PNG bytes; shareWeb, shareImage and shareMiniProgram load it
 * off the calling thread, while shareVideo and shareMusic load it inline.
 */
package app.share2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.DebugConfig
import app.callback.ResultCallback
import app.callback.fail
import app.callback.success
import app.util.CallbackHelper
import app.dialog.LoadingDialog
import app.logging.HttpHelper
import app.logging.XsLogger
import app.wxapi.holder.WxApiHolder
import app.web.BasePlugin
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.ixmeto.library.entity.BaseResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

/**
 * 微信分享插件
 */
class XSWxApi : BasePlugin() {
    override val pluginName = "XSWxApi"
    /**
     * Holds at most one pay receiver at a time. requestPayment swaps it for a new one, so pay
     * results only ever reach the callback of the most recent payment request.
     */
    var receiver: PayResultReceiver? = null

    override fun onResume() {
        // The hosts call this step when the page is destroyed (onDestroy, or the container's
        // release), so the pay listener leaves with the page. The field is not cleared, so
        // requestPayment unregisters it again; LocalBroadcastManager ignores a receiver that is
        // not registered.
        receiver?.let { LocalBroadcastManager.getInstance(activity).unregisterReceiver(it) }
    }

    /**
     * Converts a pay-result broadcast into a map of code and message and always reports it through
     * success. The JS side must therefore read code to tell a completed payment from a failed or
     * cancelled one.
     */
    class PayResultReceiver(val callBack: ResultCallback<BaseResult<Map<String, Any>>>) :
        BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Broadcasts with any other action are ignored. The filter registered in
            // requestPayment already limits delivery to this action, so this check is only a
            // guard.
            if (ACTION_WX_PAY_RESULT == intent.action) {
                // -999 marks a broadcast with no errcode extra, and it also selects the fallback
                // text. For example, no extras at all gives code -999 with message "未知错误", while
                // errcode 0 without errStr gives code 0 with an empty message.
                val errcode = intent.getIntExtra("errcode", -999)
                val errStr =
                    intent.getStringExtra("errStr") ?: if (errcode == -999) "未知错误" else ""
                XsLogger.logInfo("XSWxApi receiver pay result errcode：$errcode")
                XsLogger.logInfo("XSWxApi receiver pay result errStr：$errStr")
                val resultData = HashMap<String, Any>()
                resultData["code"] = errcode
                resultData["message"] = errStr
                // The receiver stays registered after answering. Any later broadcast with the same
                // action calls this same callback again, until requestPayment replaces the
                // receiver or onResume removes it.
                callBack.success(resultData)
            }
        }
    }

    /**
     * Maps the JS type names to SDK constants. Any other string, such as a misspelled name,
     * selects the release build.
     */
    fun miniProgramTypeCode(typeCode: String): Int {
        return when (typeCode) {
            "WXMiniProgramTypeRelease" -> WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
            "WXMiniProgramTypeTest" -> WXMiniProgramObject.MINIPROGRAM_TYPE_TEST
            "WXMiniProgramTypePreview" -> WXMiniProgramObject.MINIPROGRAM_TYPE_PREVIEW
            else -> WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
        }
    }

    /**
     * A null or unrecognised scene falls back to a chat-session share, so every caller gets a
     * valid scene value even when it skips validation.
     */
    fun sceneCode(type: String?): Int {
        return when (type) {
            "WXSceneSession" -> SendMessageToWX.Req.WXSceneSession
            "WXSceneTimeline" -> SendMessageToWX.Req.WXSceneTimeline
            "WXSceneFavorite" -> SendMessageToWX.Req.WXSceneFavorite
            else -> SendMessageToWX.Req.WXSceneSession
        }
    }

    @JavascriptInterface
    fun initWx(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        val appId = params["appId"]?.asString
        // An empty string is rejected just like a missing key, so a blank appId never reaches
        // ShareConstants or the holder.
        if (appId.isNullOrEmpty()) {
            callBack.fail("调用失败，appId 为空")
            return
        }
        // ShareConstants.appId keeps the appId, and requestPayment reads it back as PayReq.appId,
        // so initWx must run before any payment.
        ShareConstants.appId = appId
        val wxApi = WXAPIFactory.createWXAPI(appContext, appId)
        wxApi.isWXAppInstalled()
        // Every other method reads this holder and fails with the init message while it is null.
        // Calling initWx again replaces both the handle and the stored appId.
        WxApiHolder.api = wxApi
        callBack.success(Unit)
    }

    /**
     * 跳转微信小程序
     */
    @JavascriptInterface
    fun openMiniProgram(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // The same holder check opens every share and pay method, so none of them builds a request
        // before initWx has succeeded.
        WxApiHolder.api ?: return callBack.fail("微信API未初始化，请调用 XSWxApi.initWx 来初始化")
        val username = params["userName"]?.asString
        if (username.isNullOrEmpty()) {
            callBack.fail("调用失败，userName 为空")
            return
        }
        val req = WXLaunchMiniProgram.Req()
        // A missing type means the release build, and a missing path is sent as an empty string
        // rather than null.
        val miniType = params["miniprogramType"]?.asString ?: "WXMiniProgramTypeRelease"
        req.userName = username
        req.path = params["path"]?.asString ?: ""
        req.miniprogramType = miniProgramTypeCode(miniType)//可选打开 开发版，体验版和正式版
        WxApiHolder.api?.sendReq(req)
        // Success is reported once sendReq has been called; its Boolean result is not consulted
        // here.
        callBack.success(Unit)
    }

    /**
     * 微信支付
     */
    @JavascriptInterface
    fun requestPayment(
        params: JsonObject,
        callBack: ResultCallback<BaseResult<Map<String, Any>>>
    ) {
        // The six fields are checked in order, and the first empty one decides the failure
        // message. Nothing is registered or sent until all six pass.
        WxApiHolder.api ?: return callBack.fail("微信API未初始化，请调用 XSWxApi.initWx 来初始化")
        val partnerId = params["partnerId"]?.asString
        if (partnerId.isNullOrEmpty()) {
            callBack.fail("调用失败，partnerId 为空")
            return
        }
        val prepayId = params["prepayId"]?.asString
        if (prepayId.isNullOrEmpty()) {
            callBack.fail("调用失败，prepayId 为空")
            return
        }
        val packageInfo = params["packageInfo"]?.asString
        if (packageInfo.isNullOrEmpty()) {
            callBack.fail("调用失败，packageInfo 为空")
            return
        }
        val nonceStr = params["nonceStr"]?.asString
        if (nonceStr.isNullOrEmpty()) {
            callBack.fail("调用失败，nonceStr 为空")
            return
        }
        val timeStamp = params["timeStamp"]?.asString
        if (timeStamp.isNullOrEmpty()) {
            callBack.fail("调用失败，timeStamp 为空")
            return
        }
        val sign = params["sign"]?.asString
        if (sign.isNullOrEmpty()) {
            callBack.fail("调用失败，sign 为空")
            return
        }

        val req = PayReq()
        // Read from ShareConstants, which initWx sets, so a payment uses the appId from the latest
        // successful initWx call.
        req.appId = ShareConstants.appId
        req.partnerId = partnerId
        req.prepayId = prepayId
        req.packageValue = packageInfo
        req.nonceStr = nonceStr
        req.timeStamp = timeStamp
        req.sign = sign

        //调用微信支付回调
        val filter = IntentFilter(ACTION_WX_PAY_RESULT)
        // The previous receiver is removed before a new one is created. Otherwise an earlier
        // payment's callback would also receive this payment's result.
        receiver?.let { LocalBroadcastManager.getInstance(activity).unregisterReceiver(it) }
        receiver = PayResultReceiver(callBack)
        // The receiver is registered before sendReq, so a result broadcast that arrives right
        // after WeChat returns cannot be missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver!!, filter)

        // The elvis branch runs only if the holder's api became null after the check above. When
        // sendReq returns true, nothing is answered now and the reply comes later from
        // PayResultReceiver. When it returns false, fail() runs while the receiver stays
        // registered.
        val sent = WxApiHolder.api?.sendReq(req)
            ?: return callBack.fail("ShareUtils.wxApi?.sendReq(req) == null")
        if (!sent) {
            callBack.fail()
        }
    }

    /**
     * 分享文本信息
     */
    @JavascriptInterface
    fun shareText(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        WxApiHolder.api ?: return callBack.fail("微信API未初始化，请调用 XSWxApi.initWx 来初始化")
        val text = params["text"]?.asString
        if (text.isNullOrEmpty()) {
            callBack.fail("调用失败，text 为空")
            return
        }
        // Scene is required here, but an unknown value is still accepted and mapped to a chat
        // session by sceneCode.
        val scene = params["scene"]?.asString
        if (scene.isNullOrEmpty()) {
            callBack.fail("调用失败，scene 为空")
            return
        }
        val textObject = WXTextObject(text)
        val msg = WXMediaMessage()
        msg.mediaObject = textObject
        // The text is also used as the description, so WeChat has something to display for a plain
        // text message.
        msg.description = text
        val req = SendMessageToWX.Req()
        req.scene = sceneCode(scene)//可选分享微信回话，朋友圈，收藏
        req.message = msg
        // The fail branch runs only when WxApiHolder.api is null at this point; otherwise success
        // follows.
        WxApiHolder.api?.sendReq(req) ?: return callBack.fail()
        callBack.success(Unit)
    }

    @JavascriptInterface
    fun shareWeb(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        WxApiHolder.api ?: return callBack.fail("微信API未初始化，请调用 XSWxApi.initWx 来初始化")

        // Unlike shareText, scene is optional here and defaults to a chat session. Title and
        // description may stay null and are passed through unchanged.
        val scene = params["scene"]?.asString ?: "WXSceneSession"
        val link = params["webpageUrl"]?.asString
        val title = params["title"]?.asString
        val desc = params["description"]?.asString
        val imageUrl = params["thumbImageUrl"]?.asString
        val imageData = params["thumbImageData"]?.asString//base64类型

        // Only the link is required. A missing or broken thumbnail never stops the share; it only
        // leaves thumbData unset.
        if (link.isNullOrEmpty()) {
            callBack.fail(msg = "分享的url错误")
        } else {
            val webpage = WXWebpageObject()
            webpage.webpageUrl = link
            val msg = WXMediaMessage()
            msg.mediaObject = webpage
            msg.title = title
            msg.description = desc

            // The thumbnail is loaded on the IO dispatcher because openImageStream does network
            // I/O. The send then moves back to the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                // imageUrl wins when both sources are given; base64 is used only when the URL is
                // empty. If imageData is also absent or is not an image, decoding throws or
                // returns null, and the share goes out without thumbData.
                val bitmap = if (imageUrl.isNullOrEmpty()) {
                    try {
                        val bitmapArray = Base64.decode(imageData, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                        null
                    }
                } else {
                    try {
                        openImageStream(imageUrl).use { BitmapFactory.decodeStream(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                        null
                    }
                }

                if (bitmap != null) {
                    // The image is always scaled to exactly 150×150 whatever its shape, so a
                    // 600×300 source is squashed horizontally. filter = true smooths the
                    // downscale.
                    val thumbBmp = Bitmap.createScaledBitmap(
                        bitmap,
                        THUMB_SIZE,
                        THUMB_SIZE,
                        true
                    )
                    val baos = ByteArrayOutputStream()
                    try {
                        // PNG is lossless, so compress ignores the quality value of 100. The
                        // scaled bitmap is recycled right away because only its bytes are kept.
                        thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
                        thumbBmp.recycle()
                        msg.thumbData = baos.toByteArray()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        baos.close()
                    }
                }
                val req = SendMessageToWX.Req()
                req.message = msg
                req.scene = sceneCode(scene)
                // sendReq and the callback both run on the main thread, after loading has finished
                // on IO.
                withContext(Dispatchers.Main) {
                    WxApiHolder.api?.sendReq(req)?.also {
                        callBack.success(Unit)
                    } ?: callBack.fail()
                }
            }

        }
    }

    /**
     * 分享图片
     */
    @JavascriptInterface
    fun shareImage(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        WxApiHolder.api ?: return callBack.fail("微信API未初始化，请调用 XSWxApi.initWx 来初始化")
        val imageUrl = params["imageUrl"]?.asString
        val imageData = params["imageData"]?.asString
        val scene = params["scene"]?.asString
        // Scene must be present, though unknown values still map to a chat session.
        if (scene.isNullOrEmpty()) {
            callBack.fail("调用失败，scene 为空")
            return
        }
        // At least one image source is required. When both are given, imageUrl is used and
        // imageData is ignored.
        if (imageUrl.isNullOrEmpty() && imageData.isNullOrEmpty()) {
            callBack.fail("调用失败，imageUrl 与 imageData 必须二选一")
            return
        }
        // The loading dialog is created and shown on the main thread, while the image work runs on
        // a separate plain thread.
        app.util.runOnMainThread {
            val dialog = LoadingDialog(activity)
            dialog.show()
            // 在子线程中加载图片并发送分享请求
            thread {
                val bitmap = if (imageUrl.isNullOrEmpty()) {
                    try {
                        val bitmapArray = Base64.decode(imageData, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                        null
                    }
                } else {
                    try {
                        openImageStream(imageUrl).use { BitmapFactory.decodeStream(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                        null
                    }
                }
                // The dialog is dismissed before the null check, so it closes on both the failure
                // path and the success path.
                dialog.dismiss()
                if (bitmap == null) {
                    // A missing image fails the whole call here, unlike the thumbnail-only
                    // methods, which send the share anyway.
                    callBack.fail()
                    return@thread
                }
                // The full-size bitmap becomes the shared image, and a scaled copy becomes its
                // thumbnail.
                val msg = WXMediaMessage(WXImageObject(bitmap))
                val thumbBmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true)
                val baos = ByteArrayOutputStream()
                try {
                    thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    msg.thumbData = baos.toByteArray()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    baos.close()
                }
                val req = SendMessageToWX.Req()
                req.message = msg
                req.scene = sceneCode(scene)//可选分享微信回话，朋友圈，收藏
                // The request is sent from the worker thread; the fail branch runs only if the
                // holder's api has been cleared.
                WxApiHolder.api?.sendReq(req)?.also {
                    callBack.success(Unit)
                } ?: callBack.fail()
            }
        }
    }

    /**
     * 分享视频
     */
    @JavascriptInterface
    fun shareVideo(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        // Every field is mandatory here, including one of the two thumbnail sources, and the first
        // missing field decides the message.
        WxApiHolder.api ?: return callBack.fail("微信API未初始化，请调用 XSWxApi.initWx 来初始化")
        val scene = params["scene"]?.asString
        if (scene.isNullOrEmpty()) {
            callBack.fail("调用失败，scene 为空")
            return
        }
        val videoUrl = params["videoUrl"]?.asString
        if (videoUrl.isNullOrEmpty()) {
            callBack.fail("调用失败，videoUrl 为空")
            return
        }
        val title = params["title"]?.asString
        if (title.isNullOrEmpty()) {
            callBack.fail("调用失败，title 为空")
            return
        }
        val description = params["description"]?.asString
        if (description.isNullOrEmpty()) {
            callBack.fail("调用失败，description 为空")
            return
        }
        val imageUrl = params["thumbImageUrl"]?.asString
        val imageData = params["thumbImageData"]?.asString//base64 类型
        if (imageUrl.isNullOrEmpty() && imageData.isNullOrEmpty()) {
            callBack.fail("调用失败，thumbImageUrl 与 thumbImageData 必须二选一")
            return
        }
        val video = WXVideoObject()
        video.videoUrl = videoUrl
        val msg = WXMediaMessage(video)
        msg.title = title
        msg.description = description
        // The thumbnail is loaded synchronously on whatever thread called this method, so a
        // thumbImageUrl fetch blocks the call until the download finishes or fails.
        var bitmap: Bitmap? = null
        if (imageUrl.isNullOrEmpty()) {
            try {
                val bitmapArray = Base64.decode(imageData, Base64.DEFAULT)
                bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
            } catch (e: Exception) {
                e.printStackTrace()
                CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
            }
        } else {
            try {
                bitmap = openImageStream(imageUrl).use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
            }
        }

        // A thumbnail that fails to load leaves thumbData unset, and the video is still shared
        // even though a thumbnail source was required above.
        if (bitmap != null) {
            val thumbBmp = Bitmap.createScaledBitmap(
                bitmap,
                THUMB_SIZE,
                THUMB_SIZE,
                true
            )
            val baos = ByteArrayOutputStream()
            try {
                thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
                thumbBmp.recycle()
                msg.thumbData = baos.toByteArray()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                baos.close()
            }
        }
        val req = SendMessageToWX.Req()
        req.message = msg
        req.scene = sceneCode(scene)
        WxApiHolder.api?.sendReq(req)?.also {
            callBack.success(Unit)
        } ?: callBack.fail()
    }

    /**
     * 分享音乐
     */
    @JavascriptInterface
    fun shareMusic(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        WxApiHolder.api ?: return callBack.fail("微信API未初始化，请调用 XSWxApi.initWx 来初始化")
        // No field is validated here. Scene defaults to a chat session, and musicUrl, title and
        // description may be null and are passed to the SDK as they are.
        val scene = params["scene"]?.asString ?: "WXSceneSession"
        val musicUrl = params["musicUrl"]?.asString
        val title = params["title"]?.asString
        val description = params["description"]?.asString
        val imageUrl = params["thumbImageUrl"]?.asString
        val imageData = params["thumbImageData"]?.asString

        val music = WXMusicObject()
        music.musicUrl = musicUrl
        val msg = WXMediaMessage(music)
        msg.title = title
        msg.description = description

        var bitmap: Bitmap? = null
        // The thumbnail is optional. With neither source given, decoding a null string throws; the
        // error is logged and the share goes out without thumbData.
        if (imageUrl.isNullOrEmpty()) {
            try {
                val bitmapArray = Base64.decode(imageData, Base64.DEFAULT)
                bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
            } catch (e: Exception) {
                e.printStackTrace()
                CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
            }
        } else {
            try {
                bitmap = openImageStream(imageUrl).use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
            }
        }

        if (bitmap != null) {
            val thumbBmp = Bitmap.createScaledBitmap(
                bitmap,
                THUMB_SIZE,
                THUMB_SIZE,
                true
            )
            val baos = ByteArrayOutputStream()
            try {
                thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
                thumbBmp.recycle()
                msg.thumbData = baos.toByteArray()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                baos.close()
            }
        }
        val req = SendMessageToWX.Req()
        req.message = msg
        req.scene = sceneCode(scene)
        WxApiHolder.api?.sendReq(req)?.also {
            callBack.success(Unit)
        } ?: callBack.fail()
    }

    /**
     * 分享小程序
     */
    @JavascriptInterface
    fun shareMiniProgram(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        WxApiHolder.api ?: return callBack.fail("微信API未初始化，请调用 XSWxApi.initWx 来初始化")
        val scene = params["scene"]?.asString
        if (scene.isNullOrEmpty()) {
            callBack.fail("调用失败，scene 为空")
            return
        }
        val webpageUrl = params["webpageUrl"]?.asString
        if (webpageUrl.isNullOrEmpty()) {
            callBack.fail("调用失败，webpageUrl 为空")
            return
        }
        val username = params["userName"]?.asString
        if (username.isNullOrEmpty()) {
            callBack.fail("调用失败，userName 为空")
            return
        }
        // A missing type falls back to release, a missing path to an empty string, and a missing
        // withShareTicket to false.
        val miniType = params["miniprogramType"]?.asString ?: "WXMiniProgramTypeRelease"

        val path = params["path"]?.asString ?: ""
        val withShareTicket = params["withShareTicket"]?.asBoolean ?: false

        val title = params["title"]?.asString
        if (title.isNullOrEmpty()) {
            callBack.fail("调用失败，title 为空")
            return
        }
        val description = params["description"]?.asString
        if (description.isNullOrEmpty()) {
            callBack.fail("调用失败，description 为空")
            return
        }
        val imageUrl = params["thumbImageUrl"]?.asString
        val imageData = params["thumbImageData"]?.asString//base64 类型
        if (imageUrl.isNullOrEmpty() && imageData.isNullOrEmpty()) {
            callBack.fail("调用失败，thumbDataUrl 与 thumbDataData 必须二选一")
            return
        }

        // 初始化一个WXMiniProgramObject，填充相应的字段
        val miniProgramObj = WXMiniProgramObject()
        miniProgramObj.webpageUrl = webpageUrl
        miniProgramObj.miniprogramType = miniProgramTypeCode(miniType)// 可选打开 开发版，体验版和正式版
        miniProgramObj.userName = username    // 小程序原始id
        miniProgramObj.withShareTicket = withShareTicket
        miniProgramObj.path = path            //小程序页面路径
        // The message wraps the mini program object, and its thumbnail is filled in later on the
        // worker thread before sending.
        val msg = WXMediaMessage(miniProgramObj)

        msg.title = title
        msg.description = description

        app.util.runOnMainThread {
            val dialog = LoadingDialog(activity)
            dialog.show()
            // 在子线程中加载缩略图并发送分享请求
            thread {
                // This is the same precedence as the other methods, only written the other way
                // round: the URL first, base64 only when the URL is empty.
                val bitmap = if (!imageUrl.isNullOrEmpty()) {
                    try {
                        openImageStream(imageUrl).use { BitmapFactory.decodeStream(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                        null
                    }
                } else {
                    try {
                        val bitmapArray = Base64.decode(imageData, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CallbackHelper.logError(DebugConfig.instance.application, e.message ?: "")
                        null
                    }
                }

                // A failed thumbnail does not fail the call; the request is sent without
                // thumbData.
                if (bitmap != null) {
                    val thumbBmp = Bitmap.createScaledBitmap(
                        bitmap, THUMB_SIZE,
                        THUMB_SIZE, true
                    )
                    val baos = ByteArrayOutputStream()
                    try {
                        thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
                        // This recycles the source bitmap after the scaled copy has been
                        // compressed; the thumbnail bytes are already in baos.
                        bitmap.recycle()
                        msg.thumbData = baos.toByteArray()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        baos.close()
                    }
                }
                // The dialog closes after the thumbnail step and before the send, on both the
                // success path and the failure path.
                dialog.dismiss()

                val req = SendMessageToWX.Req()
                req.message = msg
                req.scene = sceneCode(scene)
                WxApiHolder.api?.sendReq(req)?.also {
                    callBack.success(Unit)
                } ?: callBack.fail()
            }
        }
    }

    /**
     * 分享文件
     */
    @JavascriptInterface
    fun shareFile(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        WxApiHolder.api ?: return callBack.fail("微信API未初始化，请调用 XSWxApi.initWx 来初始化")
        val scene = params["scene"]?.asString
        if (scene.isNullOrEmpty()) {
            callBack.fail("调用失败，scene 为空")
            return
        }
        val fileUrl = params["fileUrl"]?.asString
        if (fileUrl.isNullOrEmpty()) {
            callBack.fail("调用失败，fileUrl 为空")
            return
        }
        val title = params["title"]?.asString
        if (title.isNullOrEmpty()) {
            callBack.fail("调用失败，title 为空")
            return
        }
        val description = params["description"]?.asString
        if (description.isNullOrEmpty()) {
            callBack.fail("调用失败，description 为空")
            return
        }
        val imageUrl = params["thumbImageUrl"]?.asString
        val imageData = params["thumbImageData"]?.asString//base64 类型
        if (imageUrl.isNullOrEmpty() && imageData.isNullOrEmpty()) {
            callBack.fail("调用失败，thumbDataUrl 与 thumbDataData 必须二选一")
            return
        }

        // 初始化一个 WXFileObject，这个WXFileObject是具体的待分享文件信息
        val wxFileObj = WXFileObject()
        // The file object starts empty and is handed, together with msg and scene, to
        // WxFileShareCallback, which receives everything needed to finish the share.
        val msg = WXMediaMessage(wxFileObj)

        msg.title = title
        msg.description = description

        app.util.runOnMainThread {
            val dialog = LoadingDialog(activity)
            dialog.show()
            // The file is downloaded to a "shareData" path inside the app's external files
            // directory. This method never calls callBack itself after starting the download, so
            // the reply to JS depends on WxFileShareCallback.
            HttpHelper.downloadFile(
                activity,
                fileUrl,
                File(
                    activity.getExternalFilesDir(null),
                    "shareData"
                ).absolutePath,
                WxFileShareCallback(callBack, dialog, wxFileObj, this@XSWxApi, imageData, imageUrl, msg, scene)
            )
        }
    }

}

/**
 * requestPayment filters on this action and PayResultReceiver checks it again, so a pay-result
 * broadcast must use exactly this string to be delivered.
 */
private const val ACTION_WX_PAY_RESULT = "com.ixmeto.action.localBoradcast.wxApyResult"

/**
 * The edge length in pixels of every thumbnail; each share method scales to this square.
 */
private const val THUMB_SIZE = 150

// 仅通过 http/https 加载网络图片
private fun openImageStream(url: String): InputStream {
    // A malformed URL, or one with a scheme the URL class does not know, throws here. Callers
    // catch Exception and treat every such failure as having no bitmap.
    val target = URL(url)
    val protocol = target.protocol.lowercase()
    if (protocol != "http" && protocol != "https") {
        throw IllegalArgumentException("不支持的图片地址协议：$protocol")
    }
    // The returned stream is closed by the caller's use block once BitmapFactory has read it.
    return target.openStream()
}

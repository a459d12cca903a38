package app.util

import android.content.Context
import app.callback.ResultCallback
import app.logging.XsLogger
import com.ixmeto.library.entity.BaseResult

/** Answers a page's call and records failures for the plugins' background tasks. */
object CallbackHelper {

    fun <T> sendResult(msg: String, flag: String, result: T?, code: Int, callback: ResultCallback<BaseResult<T>>) =
        callback.onResult(BaseResult(result, flag, code, msg))

    fun logError(context: Context, msg: String) =
        XsLogger.logError("${context.packageName} $msg")
}

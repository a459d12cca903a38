/*
 * Defines a one-method callback, plus helpers that wrap data in a BaseResult with success or
 * failure defaults.
 */
package app.callback

import com.ixmeto.library.entity.BaseResult

interface ResultCallback<T> {
    fun onResult(result: T)
}

fun <T> ResultCallback<T>.callback(result: T) = onResult(result)

// 回调失败结果
fun <T> ResultCallback<BaseResult<T>>.fail(
    msg: String = "失败",
    flag: String = "fail",
    code: Int = -1
) {
    // Failure results always carry null data and default to code -1, while success defaults to
    // code 0.
    onResult(BaseResult(null, flag, code, msg))
}

// 回调成功结果
fun <T> ResultCallback<BaseResult<T>>.success(
    data: T,
    flag: String = "success",
    code: Int = 0,
    msg: String = "成功"
) {
    onResult(BaseResult(data, flag, code, msg))
}

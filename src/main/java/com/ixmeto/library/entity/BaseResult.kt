/*
 * Holds a nullable typed payload plus a flag, code and message; success or failure is read only
 * from the flag.
 */
package com.ixmeto.library.entity

data class BaseResult<T>(
    val data: T?,
    val flag: String,
    val code: Int,
    val msg: String
) {
    /**
     * Case-sensitive match, so any other flag value makes both checks false.
     */
    fun isSuccess() = "success" == flag

    fun isFail() = "fail" == flag

    override fun toString(): String {
        return StringBuilder().append("data=").append(data).append(", flag=")
            .append(flag).append(", code=").append(code).append(", msg=").append(msg)
            .toString()
    }
}

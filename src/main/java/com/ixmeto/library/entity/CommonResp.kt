/*
 * Holds a response whose payload stays an untyped Gson JsonObject, alongside a code, message and
 * boolean success.
 */
package com.ixmeto.library.entity

import com.google.gson.JsonObject

data class CommonResp(
    val code: Int,
    val data: JsonObject,
    val message: String,
    val success: Boolean
){
    override fun toString(): String {
        return "CommonResp(code=$code, data=$data, message=$message, success=$success)"
    }
}

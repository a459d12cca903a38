package com.ixmeto.library.entity

import f.d.e.r

/**
 * Generated equality and hashCode compare all four fields, including data.
 */
data class CommonResp(
    val code: Int,
    val data: r,
    val message: String,
    val success: Boolean
){
    override fun toString(): String {
        return "CommonResp(code=$code, data=$data, message=$message, success=$success)"
    }
}

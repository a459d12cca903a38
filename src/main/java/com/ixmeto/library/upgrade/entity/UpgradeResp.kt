/*
 * Pairs a status code and message with one Data upgrade description.
 */
package com.ixmeto.library.upgrade.entity

data class UpgradeResp(
    val code: Int,
    val `data`: Data,
    val message: String
){
    override fun toString(): String {
        return "UpgradeResp(code=$code, data=$data, message=$message)"
    }
}

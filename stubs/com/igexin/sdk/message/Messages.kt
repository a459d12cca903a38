/* Stand-ins for Getui's message types (see PushManager.kt). */
package com.igexin.sdk.message

import java.io.Serializable

open class GTPushMessage(val taskId: String? = null, val messageId: String? = null) : Serializable

class GTNotificationMessage(taskId: String?, messageId: String?, val title: String?, val content: String?) :
    GTPushMessage(taskId, messageId)

open class GTCmdMessage(val action: Int) : Serializable

class FeedbackCmdMessage(
    val appid: String?, val taskId: String?, val actionId: String?, val result: String?,
    val timeStamp: Long, val clientId: String?
) : GTCmdMessage(10006)

class SetTagCmdMessage(val sn: String?, val code: String) : GTCmdMessage(10009)

class BindAliasCmdMessage(val sn: String?, val code: String) : GTCmdMessage(10010)

class UnBindAliasCmdMessage(val sn: String?, val code: String) : GTCmdMessage(10011)

package com.ixmeto.offlinemodule.internal.data.loader

/** Where a module's load stands; progress runs from 0 to 100. */
sealed class LoadState(val progress: Int, val message: String) {
    object IDLE : LoadState(0, "")
    class LOADING(progress: Int, val progressDesc: String) : LoadState(progress, progressDesc)
    object Succeed : LoadState(100, "加载成功")
    class Failed(val failedReason: FailedReason) : LoadState(100, failedReason.message ?: "")

    override fun toString(): String = "${javaClass.simpleName}($progress, $message)"
}

sealed class FailedReason(val message: String?) {
    /** The module server does not know the module id. */
    object NotRegistered : FailedReason("离线包未注册")
    class Network(message: String?) : FailedReason("离线包下载失败：$message")
}

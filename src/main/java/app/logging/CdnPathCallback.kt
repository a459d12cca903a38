/*
 * Wraps a string callback as a function object and forwards each CDN path to it unchanged.
 */
package app.logging

/** 获取日志文件存放路径的cdn地址 */
class CdnPathCallback(
    private val callback: (String) -> Unit
) : (String) -> Unit {

    override fun invoke(cdnPath: String) {
        callback(cdnPath)
    }
}

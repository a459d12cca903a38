package app.logging

import f.h.a.a.o1.a
import f.h.a.a.s1.m_2

/** 选择文件 */
class PathSelectListener(
    private val callback: (String) -> Unit
) : m_2<a> {

    /**
     * Only the first result's b is passed on; null or empty results give an empty string.
     */
    override fun a(result: List<a>?) {
        if (result.isNullOrEmpty()) {
            callback("")
            return
        }
        callback(result[0].b)
    }

    override fun a() {
        callback("")
    }

}

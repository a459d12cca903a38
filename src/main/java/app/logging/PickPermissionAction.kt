package app.logging

import image.loader.GlideImageLoader
import e.b.k.g_2
import f.h.a.a.m0
import f.h.a.a.n0
import f.h.a.a.w1.c_2

class PickPermissionAction(
    private val activity: g_2,
    private val maxCount: Int,
    private val callback: (String) -> Unit
) : (Boolean) -> Unit {
    /**
     * The m0 builder is configured and PathSelectListener attached only when permission is
     * granted; a denial gives callback an empty string.
     */
    override fun invoke(permissionSuccess: Boolean) {
        if (permissionSuccess) {
            m0(n0(activity), maxCount).run {
                a(GlideImageLoader.getInstance())
                a_4.Q = true
                val windowStyle = c_2.a()
                f.h.a.a.k1.a.t1 = windowStyle
                if (!a_4.Q) {
                    a_4.Q = windowStyle.c
                }
                a(true)
                a(259)
                a_4.q = true
                a_4.X = true
                a_4.t = 1
                a_4.u = 1
                a(PathSelectListener(callback))
            }
        } else {
            callback("")
        }
    }
}

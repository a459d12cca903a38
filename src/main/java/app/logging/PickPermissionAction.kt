/*
 * Turns a permission result into a single-item pick. The gallery picker is set up with the shared
 * Glide loader as its image engine, the new-style UI and a custom camera, and its result flows
 * back as a path through the callback.
 */
package app.logging

import image.loader.GlideImageLoader
import androidx.appcompat.app.AppCompatActivity
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.CustomCameraType
import com.luck.picture.lib.style.PictureSelectorUIStyle

class PickPermissionAction(
    private val activity: AppCompatActivity,
    private val maxCount: Int,
    private val callback: (String) -> Unit
) : (Boolean) -> Unit {
    /**
     * The picker is configured and PathSelectListener attached only when permission is
     * granted; a denial gives callback an empty string.
     */
    override fun invoke(permissionSuccess: Boolean) {
        if (permissionSuccess) {
            PictureSelector.create(activity).openGallery(maxCount).run {
                imageEngine(GlideImageLoader.getInstance())
                isWeChatStyle(true)
                setPictureUIStyle(PictureSelectorUIStyle.ofNewStyle())
                isUseCustomCamera(true)
                setButtonFeatures(CustomCameraType.BUTTON_STATE_BOTH)
                isAndroidQTransform(true)
                isCamera(true)
                // A minimum and maximum of 1 require exactly one selected item, which matches
                // PathSelectListener passing on only the first result.
                maxSelectNum(1)
                minSelectNum(1)
                // forResult opens the picker, so the callback runs later, once the user picks or
                // cancels.
                forResult(PathSelectListener(callback))
            }
        } else {
            callback("")
        }
    }
}

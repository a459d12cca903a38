/*
 * Shows one image-and-text toast popup at a time over an activity and closes it after a delay. A
 * single shared instance holds the current popup and the pending auto-dismiss job. Show cancels
 * the old timer and closes the old popup before building the new one, so an earlier timer cannot
 * close a later toast. The timer waits on a background dispatcher and switches to the main thread
 * to dismiss.
 */
package app.toast

import android.app.Activity
import android.view.View
import app.toast.view.ToastPopup
import app.toast.view.ToastPosition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ToastUtils private constructor() {


    var popup: ToastPopup? = null
    private val mainScope: CoroutineScope by lazy { CoroutineScope(Dispatchers.IO) }

    private var autoDismissJob: Job? = null


    companion object {

        val instance: ToastUtils = SingletonHolder.holder
    }

    private object SingletonHolder {
        val holder = ToastUtils()
    }

    /**
     * Read only for its side effect: cancels an active dismiss job and clears the reference, then
     * always yields null.
     */
    private val ToastUtils.cancelAutoDismiss: Unit?
        get() {
            autoDismissJob?.let {
                if (it.isActive) {
                    it.cancel()
                    autoDismissJob = null
                }
            }
            return null
        }

    fun cancelTimer() {
        cancelAutoDismiss
    }

    fun dismissPopup() {
        // A loading popup refuses only the user's dismissal; replacing or closing it here goes on.
        popup?.dismissible = true
        popup?.dismiss()
        // Clearing the reference makes later dismissPopup calls no-ops until the next show.
        popup = null
    }

    /**
     * Replaces autoDismissJob without cancelling the previous job, so callers cancel first, as
     * show does.
     */
    fun startDismissTimer(delay: Long) {
        autoDismissJob=mainScope.launch {
            delay(delay)
            withContext(Dispatchers.Main) {
                dismissPopup()
            }
        }
    }

    fun show(activity: Activity, message: String, second: Int, image: Int) {
        cancelAutoDismiss
        dismissPopup()

        popup = ToastPopup(activity).apply {
            binding.toastImage.setImageResource(image)
            binding.toastImage.visibility = View.VISIBLE
            setMessage(message)
            show(ToastPosition.CENTER)
        }

        // A non-positive duration falls back to 3000 ms; for example, second 2 gives 2000 ms.
        startDismissTimer(if (second <= 0) 3000L else second * 1000L)
    }
}

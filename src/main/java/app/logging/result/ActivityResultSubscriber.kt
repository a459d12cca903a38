package app.logging.result

import android.content.Intent
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

/**
 * Starts the activity for a result through [fragment] when the result's observable is subscribed.
 */
class ActivityResultSubscriber(
    private val fragment: AvoidOnResultFragment,
    private val intent: Intent,
    private val requestCode: Int
) : Consumer<Disposable> {
    override fun accept(disposable: Disposable) {
        fragment.startActivityForResult(intent, requestCode)
    }
}

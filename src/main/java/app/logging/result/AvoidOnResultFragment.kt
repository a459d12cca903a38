package app.logging.result

import android.app.Fragment
import android.content.Intent
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Headless fragment, added under the tag "AvoidOnResults", that starts activities for a result and
 * hands each result to the subject stored under its request code.
 */
class AvoidOnResultFragment : Fragment() {

    val subjects: MutableMap<Int, PublishSubject<in ResultEvent>> = mutableMapOf()

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        subjects.remove(requestCode)?.run {
            onNext(ResultEvent(requestCode, resultCode, data))
            onComplete()
        }
    }
}

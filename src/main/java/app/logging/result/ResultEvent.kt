package app.logging.result

import android.content.Intent

/**
 * One activity result, as AvoidOnResultFragment receives it.
 */
data class ResultEvent(val requestCode: Int, val resultCode: Int, val data: Intent?)

package app.image

import android.app.Activity
import android.content.Context

/** What the image tasks need from their plugin: the app's context and the page's activity. */
interface ContextProvider {
    fun getContext(): Context
    fun getActivityContext(): Activity
}

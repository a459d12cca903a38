package app.agreement

import android.view.ViewGroup
import android.view.animation.Animation

/**
 * Animation listener that removes the splash view after the exit animation completes.
 */
class SplashAnimationListener(private val splashView: SplashView) : Animation.AnimationListener {

    /**
     * Nothing needs to happen until the animation ends.
     */
    override fun onAnimationStart(animation: Animation?) {}

    override fun onAnimationEnd(animation: Animation?) {
        // A view already detached, or held by a non-ViewGroup parent, is left as is.
        if (splashView.parent != null && splashView.parent is ViewGroup) {
            (splashView.parent as ViewGroup).removeView(splashView)
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {}
}

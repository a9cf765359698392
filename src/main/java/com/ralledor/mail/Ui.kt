package com.ralledor.mail

import android.app.Activity
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

/** Small shared animations: the tap pulse, screen slide transitions and the fade-in-up entrance. */
object Ui {

    /** Briefly shrinks [view] and springs it back, as feedback for a tap. */
    fun pulse(view: View) {
        view.animate().cancel()
        view.animate().scaleX(0.95f).scaleY(0.95f)
            .setStartDelay(0).setDuration(70).setInterpolator(DecelerateInterpolator())
            .withEndAction {
                view.animate().scaleX(1f).scaleY(1f)
                    .setStartDelay(0).setDuration(140).setInterpolator(OvershootInterpolator(2f))
                    .start()
            }
            .start()
    }

    /** Slides the next screen in from the right when [forward], else back in from the left. */
    @Suppress("DEPRECATION")
    fun transition(activity: Activity, forward: Boolean) {
        if (forward) activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        else activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /** Fades [view] in while it rises 16 dp into place, starting after [delay] ms. */
    fun fadeInUp(view: View, delay: Long = 0L) {
        view.alpha = 0f
        view.translationY = 16 * view.resources.displayMetrics.density
        view.animate().alpha(1f).translationY(0f)
            .setStartDelay(delay).setDuration(360).setInterpolator(DecelerateInterpolator())
            .start()
    }
}

/*
 * Runs a loading overlay. show() hides the logo, title, spinner and message, starts an endless
 * slow rotation, fades the logo in with a slight overshoot, and then fades the other three in with
 * staggered delays. dismiss() fades the whole root out, stops the rotation as the fade begins,
 * hides the root when it ends and calls the optional callback. The shown flag makes a second
 * show() return early while the overlay is up, and makes dismiss() do nothing before any show().
 */
package com.ralledor.mail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView

class LoadingScreen(
    private val root: View,
    private val logo: View,
    private val title: View,
    private val spinner: View,
    private val message: View
) {
    private var shown = false
    private var ringAnimator: ObjectAnimator? = null

    fun show() {
        // A dismiss fade still running is cancelled; its end hides the root and clears shown, so
        // the show below runs.
        root.animate().cancel()
        if (shown) return
        shown = true
        root.visibility = View.VISIBLE
        // Alpha is reset to 1 because a cancelled dismiss fade can leave the root partly
        // transparent.
        root.alpha = 1f
        logo.alpha = 0f
        logo.scaleX = 0.6f
        logo.scaleY = 0.6f
        title.alpha = 0f
        spinner.alpha = 0f
        message.alpha = 0f

        val ring: View? = root.findViewById(R.id.loadingRing)
        // The view with id loadingRing spins when the layout has one; otherwise the logo itself
        // spins while it also scales in.
        val ringView = ring ?: logo
        ringView.rotation = 0f
        // The earlier rotator is cancelled before it is replaced, so two animators never drive the
        // same rotation.
        ringAnimator?.cancel()
        ringAnimator = ObjectAnimator.ofFloat(ringView, View.ROTATION, 0f, 360f).apply {
            // One full turn takes 16 seconds, which is 22.5 degrees per second.
            duration = 16_000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }

        logo.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(540)
            .setInterpolator(OvershootInterpolator(1.1f))
            .withEndAction {
                // This runs only after the logo animation ends. The message fades in last: its 150
                // ms delay plus 360 ms duration ends it 510 ms after the title begins.
                title.animate().alpha(1f)
                    .setDuration(340).setInterpolator(DecelerateInterpolator()).start()
                spinner.animate().alpha(1f).setStartDelay(110)
                    .setDuration(360).setInterpolator(DecelerateInterpolator()).start()
                message.animate().alpha(1f).setStartDelay(150)
                    .setDuration(360).setInterpolator(DecelerateInterpolator()).start()
            }
            .start()
    }

    /**
     * The text is set only when message is a TextView; otherwise the call does nothing.
     */
    fun setMessage(text: String) {
        (message as? TextView)?.text = text
    }

    fun dismiss(onDone: (() -> Unit)? = null) {
        if (!shown) return
        root.animate()
            .alpha(0f)
            .setDuration(280)
            .setInterpolator(DecelerateInterpolator())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    ringAnimator?.cancel()
                    ringAnimator = null
                }

                override fun onAnimationEnd(animation: Animator) {
                    root.visibility = View.GONE
                    root.alpha = 1f
                    // shown clears only after the fade ends or show() cancels it.
                    shown = false
                    onDone?.invoke()
                }
            })
            .start()
    }
}

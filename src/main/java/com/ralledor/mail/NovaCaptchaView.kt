package com.ralledor.mail

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The "I'm not a robot" box. A tap runs [onHumanCheck] on a worker thread with a 0..100 progress
 * callback, shows the progress, then hands the returned token to [onResult] on the main thread.
 */
class NovaCaptchaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private enum class State { IDLE, LOADING, DONE, ERROR }

    /** Solves the check (blocking, off the main thread) and returns the captcha token. */
    var onHumanCheck: ((onProgress: (Int) -> Unit) -> String)? = null

    /** Receives the token, on the main thread, once the check has passed. */
    var onResult: ((token: String) -> Unit)? = null

    private val label = TextView(context)
    private val main = Handler(Looper.getMainLooper())
    private val pad = (16 * resources.displayMetrics.density).toInt()
    private var state = State.IDLE

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = (56 * resources.displayMetrics.density).toInt()
        isClickable = true
        isFocusable = true
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        setOnClickListener { start() }
        render(State.IDLE, 0)
    }

    /** Call form of [onHumanCheck]. */
    @JvmName("setOnHumanCheckBlock")
    fun setOnHumanCheck(block: (onProgress: (Int) -> Unit) -> String) {
        onHumanCheck = block
    }

    /** Call form of [onResult]. */
    @JvmName("setOnResultBlock")
    fun setOnResult(block: (token: String) -> Unit) {
        onResult = block
    }

    /** Starts a check from idle or after an error; a tap while verifying or verified does nothing. */
    private fun start() {
        if (state == State.LOADING || state == State.DONE) return
        val check = onHumanCheck ?: return
        render(State.LOADING, 0)
        Thread({
            var last = -1
            try {
                val token = check { pct ->
                    // Only changed values are posted; the solver reports every 80 ms.
                    if (pct != last) {
                        last = pct
                        main.post { if (state == State.LOADING) render(State.LOADING, pct) }
                    }
                }
                main.post {
                    render(State.DONE, 100)
                    onResult?.invoke(token)
                }
            } catch (e: Exception) {
                main.post { render(State.ERROR, 0) }
            }
        }, "nova-captcha").start()
    }

    private fun render(s: State, pct: Int) {
        state = s
        setBackgroundResource(
            when (s) {
                State.IDLE -> R.drawable.bg_captcha_idle
                State.LOADING -> R.drawable.bg_captcha_loading
                State.DONE -> R.drawable.bg_captcha_done
                State.ERROR -> R.drawable.bg_captcha_error
            }
        )
        // A background with its own padding would replace the view's; keep ours.
        setPadding(pad, pad, pad, pad)
        label.text = when (s) {
            State.IDLE -> "I'm not a robot"
            State.LOADING -> "Verifying… $pct%"
            State.DONE -> "Verified"
            State.ERROR -> "Failed — tap to retry"
        }
    }
}

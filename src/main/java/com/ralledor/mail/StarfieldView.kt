package com.ralledor.mail

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin
import kotlin.random.Random

/** Decorative sky behind the loading screen: fixed-seed stars that slowly twinkle while shown. */
class StarfieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val density = resources.displayMetrics.density

    /** Per star: x and y as fractions of the view, radius in dp, twinkle phase and speed (rad/s). */
    private val stars = Random(SEED).let { r ->
        Array(STAR_COUNT) {
            floatArrayOf(
                r.nextFloat(), r.nextFloat(),
                0.4f + r.nextFloat() * 1.2f,
                r.nextFloat() * 6.2832f,
                0.3f + r.nextFloat() * 1.2f,
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val t = SystemClock.uptimeMillis() / 1000f
        for (s in stars) {
            // Brightness swings between 10% and 100%.
            paint.alpha = (255 * (0.55f + 0.45f * sin(s[3] + t * s[4]))).toInt()
            canvas.drawCircle(s[0] * width, s[1] * height, s[2] * density, paint)
        }
        // The next frame is asked for only while the sky can be seen.
        if (isAttachedToWindow && isShown) postInvalidateOnAnimation()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Shown again (e.g. the loading overlay reopened): restart the twinkle.
        if (isShown) invalidate()
    }

    private companion object {
        const val STAR_COUNT = 240
        const val SEED = 7
    }
}

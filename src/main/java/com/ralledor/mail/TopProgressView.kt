package com.ralledor.mail

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat

/**
 * A thin indeterminate bar: while started, a gradient segment sweeps left to right over a faint
 * track; when stopped it is invisible (its height stays reserved, so the layout does not jump).
 */
class TopProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.nova_400)
        alpha = 48
    }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var running = false
    // 0..1 position of the segment's leading edge across width + segment length.
    private var phase = 0f

    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1100L
        repeatCount = ValueAnimator.INFINITE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { phase = it.animatedValue as Float; invalidate() }
    }

    init {
        visibility = INVISIBLE
    }

    /** Shows the bar and starts the sweep; a second call while running changes nothing. */
    fun startBar() {
        if (running) return
        running = true
        visibility = VISIBLE
        if (isAttachedToWindow) animator.start()
    }

    /** Stops the sweep and hides the bar; safe to call when it is not running. */
    fun stopBar() {
        running = false
        animator.cancel()
        phase = 0f
        visibility = INVISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running && !animator.isStarted) animator.start()
    }

    override fun onDetachedFromWindow() {
        // Never leaves an infinite animator running for a view that is gone.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // wrap_content gets a 3 dp bar.
        val h = resolveSize((3 * resources.displayMetrics.density).toInt().coerceAtLeast(1), heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        barPaint.shader = LinearGradient(
            0f, 0f, w.toFloat().coerceAtLeast(1f), 0f,
            intArrayOf(
                ContextCompat.getColor(context, R.color.nova_400),
                ContextCompat.getColor(context, R.color.cosmic_magenta),
                ContextCompat.getColor(context, R.color.nova_600),
            ),
            null, Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!running) return
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, trackPaint)
        // The segment is 35 % of the width and enters from the left edge, leaving at the right.
        val seg = w * 0.35f
        val end = phase * (w + seg)
        canvas.drawRect((end - seg).coerceAtLeast(0f), 0f, end.coerceAtMost(w), h, barPaint)
    }
}

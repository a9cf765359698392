package com.ralledor.mail

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import java.util.Locale

/**
 * Deterministic gradient avatars: a key always hashes to the same
 * two-color palette, drawn as a diagonal gradient behind the initials.
 */
object Avatar {
    private val palettes = arrayOf(
        intArrayOf(0xFF8B5CF6.toInt(), 0xFF3A17A8.toInt()),
        intArrayOf(0xFFFF4FA3.toInt(), 0xFF6D28D9.toInt()),
        intArrayOf(0xFFFF7A4D.toInt(), 0xFFFF4FA3.toInt()),
        intArrayOf(0xFF6366F1.toInt(), 0xFFDB2777.toInt()),
        intArrayOf(0xFF0EA5E9.toInt(), 0xFF4F46E5.toInt()),
        intArrayOf(0xFF22C55E.toInt(), 0xFF0EA5E9.toInt()),
        intArrayOf(0xFFF59E0B.toInt(), 0xFFEA580C.toInt()),
        intArrayOf(0xFFEC4899.toInt(), 0xFF8B5CF6.toInt()),
    )

    /** 1-2 character initials, or "?". */
    fun initials(displayName: String): String {
        val t = displayName.trim()
        if (t.isEmpty()) return "?"
        // Splits on whitespace, dots, @, _ and +, dropping empty pieces, so "ann.lee@x" yields
        // ann, lee, x and gives "AL".
        val p = t.split(Regex("""[\s.@_+]+""")).filter { it.isNotEmpty() }
        // A single part falls back to the first two characters, e.g. "bob" gives "BO".
        val r = if (p.size >= 2) ((p[0].firstOrNull()?.toString() ?: "") +
            (p[1].firstOrNull()?.toString() ?: "")).uppercase(Locale.getDefault())
        else t.take(2).uppercase(Locale.getDefault())
        return r.ifEmpty { "?" }
    }

    /** Picks a palette from a 31-multiplier string hash of the identity key. */
    fun paletteFor(key: String): IntArray {
        var h = 0
        for (ch in key) h = (31 * h + ch.code) // Int overflow wraps; the sign bit is masked below
        // Masking the sign bit keeps the index in 0..7, e.g. key "a" hashes to 97, and 97 % 8 = 1
        // picks the second palette.
        return palettes[(h and 0x7fffffff) % palettes.size]
    }

    /** Paint [view]'s background as the hash-seeded blob with [displayName]'s initials. */
    fun render(view: TextView, displayName: String, key: String) {
        val drawable = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            paletteFor(key.ifEmpty { displayName }),
        )
        // 22 dp converted to pixels for the current screen density.
        drawable.cornerRadius = view.resources.displayMetrics.density * 22
        view.background = drawable
        view.text = initials(displayName)
    }

    /** Render [bmp] as a perfect circle in [dest] (RoundedBitmapDrawable) — for real profile photos. */
    fun renderImage(dest: ImageView, bmp: Bitmap) {
        val round = RoundedBitmapDrawableFactory.create(dest.resources, bmp)
        round.isCircular = true
        dest.setImageDrawable(round)
    }

    /**
     * Draw the same hash-seeded blob + initials as [render], but into a square [Bitmap]
     * for places that need an actual Bitmap rather than a view.
     */
    fun renderBitmap(displayName: String, key: String, sizePx: Int): Bitmap {
        // createBitmap rejects zero or negative sizes, so this clamps to at least 1 px.
        val size = sizePx.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val colors = paletteFor(key.ifEmpty { displayName })
        // 135° = diagonal from top-left to bottom-right, matching render()'s GradientDrawable.TL_BR.
        val shader = LinearGradient(
            0f, 0f, size.toFloat(), size.toFloat(),
            colors, null, Shader.TileMode.CLAMP,
        )
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = shader
        val half = size / 2f
        canvas.drawCircle(half, half, half, p)
        // Clear the gradient so the initials draw in solid white.
        p.shader = null
        p.color = Color.WHITE
        p.isFakeBoldText = true
        p.textAlign = Paint.Align.CENTER
        p.textSize = size * 0.42f
        val initials = initials(displayName)
        val bounds = Rect()
        p.getTextBounds(initials, 0, initials.length, bounds)
        // textAlign centres horizontally; shifting the baseline down by half the glyph height
        // roughly centres vertically.
        canvas.drawText(initials, half, half + (bounds.height() / 2f), p)
        return bmp
    }
}

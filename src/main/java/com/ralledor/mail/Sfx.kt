package com.ralledor.mail

import android.content.Context
import android.media.MediaPlayer

/** Short interface sounds from res/raw, turned off by the sound-effects switch in Settings. */
object Sfx {
    enum class Sound(val resId: Int) {
        SEND(R.raw.nova_send),
        TICK(R.raw.nova_tick),
    }

    private const val PREFS = "sfx"
    private const val KEY_ENABLED = "enabled"

    /** Sounds are on until the user turns them off. */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, on).apply()
    }

    /**
     * Best-effort: a sound that can't be loaded or started is skipped. Each play gets its own player,
     * released when the sound ends.
     */
    fun play(context: Context, sound: Sound) {
        if (!isEnabled(context)) return
        // create returns null when the resource can't be prepared.
        val player = runCatching { MediaPlayer.create(context.applicationContext, sound.resId) }.getOrNull() ?: return
        player.setOnCompletionListener { it.release() }
        runCatching { player.start() }.onFailure { player.release() }
    }
}

package com.ralledor.mail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.material.chip.Chip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ComposeActivity.loadChipAvatar(chip: Chip, token: String, avatarUrl: String) {
        // A failed fetch counts as missing bytes, like a non-2xx answer.
        val bytes = withContext(Dispatchers.IO) { runCatching { ApiClient.fetchAvatarBytes(token, avatarUrl) }.getOrNull() }
        // If the chip was removed during the fetch, nothing is applied to it.
        if (chip.parent == null) return // chip was removed while loading
        // Missing bytes, or bytes that fail to decode, fall back to the initials avatar.
        val bmp: Bitmap? = bytes?.let {
            runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()
        }
        if (bmp != null) setChipPhoto(chip, bmp) else applyInitialsAvatar(chip, chip.text?.toString() ?: "")
    }

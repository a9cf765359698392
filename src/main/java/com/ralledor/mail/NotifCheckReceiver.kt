package com.ralledor.mail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Woken by the alarm [NotifPrefs.schedule] sets. The network check runs on a background thread
 * while goAsync keeps the broadcast alive.
 */
class NotifCheckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext
        if (!NotifPrefs.isEnabled(app) || SessionStore.token(app) == null) return
        // Null when onReceive is called directly rather than dispatched by the system.
        val pending: PendingResult? = goAsync()
        Thread {
            try {
                checkNewMail(app)
            } catch (_: Exception) {
                // A failed check (offline, expired session) waits for the next alarm.
            } finally {
                pending?.finish()
            }
        }.start()
    }
}

/**
 * Fetches the inbox's first page and posts one notification for the unread messages newer than
 * the last one seen, then records the newest timestamp. Returns how many were new. Blocking;
 * [NotifCheckReceiver] calls it only while notifications are on.
 */
internal fun checkNewMail(context: Context): Int {
    val token = SessionStore.token(context) ?: return 0
    val page = ApiClient.getMessages(token, "inbox", null, limit = 20)
    val lastSeen = NotifPrefs.lastSeen(context)
    // Flag bit 1 marks a message read.
    val fresh = page.messages
        .filter { it.timestamp > lastSeen && (it.flags and 1) == 0 }
        .sortedByDescending { it.timestamp }
    val newest = page.messages.maxOfOrNull { it.timestamp } ?: lastSeen
    if (newest > lastSeen) NotifPrefs.setLastSeen(context, newest)
    if (fresh.isEmpty()) return 0

    val top = fresh.first()
    val title = if (fresh.size == 1) top.displayName else "${fresh.size} new messages"
    val text = when {
        !NotifPrefs.showPreview(context) -> "New message"
        fresh.size == 1 -> listOf(top.subject.ifBlank { "(no subject)" }, top.preview)
            .filter { it.isNotBlank() }.joinToString(" — ")
        else -> fresh.joinToString("\n") { "${it.displayName}: ${it.subject.ifBlank { "(no subject)" }}" }
    }
    NotifPrefs.post(context, title, text, whenMs = if (top.timestamp > 0) top.timestamp * 1000 else System.currentTimeMillis())
    return fresh.size
}

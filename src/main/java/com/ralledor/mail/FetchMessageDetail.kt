package com.ralledor.mail

import android.content.Context

// Marks the message read, then loads its full detail.
internal suspend fun fetchMessageDetail(context: Context, id: String): MessageDetail {
    val token = SessionStore.token(context)
    // Marking as read is skipped when no token is stored.
    if (token != null) ApiClient.markRead(token, id)
    // The token is read again here, and this throws if none is stored.
    return ApiClient.getMessage(SessionStore.token(context)!!, id)
}

package com.ralledor.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteMessage(
    activity: MessageActivity,
    token: String,
    detail: MessageDetail,
) {
    // The screen closes only after the remote delete succeeds; failures show an error toast.
    runCatching {
        withContext(Dispatchers.IO) { deleteRemote(token, detail) }
    }.onSuccess { activity.finish() }
        .onFailure { activity.toastError(it) }
}

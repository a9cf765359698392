package com.ralledor.mail

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MessageActivity.deleteMessage(token: String, d: MessageDetail) {
    loading.show()
    loading.setMessage("Deleting…")
    try {
        withContext(Dispatchers.IO) {
            deleteMessagePermanently(token, d)
        }
        loading.dismiss { finish() }
    } catch (e: Exception) {
        loading.dismiss()
        Toast.makeText(this, e.message ?: "Could not delete", Toast.LENGTH_LONG).show()
    }
}

// Moves the message to trash; the extension above deletes it permanently. Same JVM signature, so
// this one gets its own JVM name.
@JvmName("deleteMessageToTrash")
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

private fun deleteRemote(token: String, d: MessageDetail) = ApiClient.deleteMessage(token, d.id)

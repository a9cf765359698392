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

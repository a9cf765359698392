package com.ralledor.mail

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MessageActivity.toggleStarAndRefresh(token: String, d: MessageDetail) {
    runCatching {
        withContext(Dispatchers.IO) {
            toggleStarMessage(token, d)
        }
    }.onSuccess {
        Toast.makeText(this, "Star toggled", Toast.LENGTH_SHORT).show()
        loadFresh()
    }.onFailure { toastError(it) }
}

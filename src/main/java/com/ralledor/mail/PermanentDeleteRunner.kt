package com.ralledor.mail

import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Executes the permanent delete; restores the row and shows an error on failure,
 * and schedules a drawer refresh on success.
 */
class PermanentDeleteRunner(
    private val token: String,
    private val m: Message,
    private val activity: InboxActivity
) {
    suspend fun run() {
        // The API call runs on IO, and the callbacks resume on the caller's context. On failure
        // the row returns, with fallback text for a null message; a cancellation passes on.
        runCatching { withContext(Dispatchers.IO) { PermanentDeleteTask(token, m).run() } }
            .onSuccess { activity.scheduleDrawerRefresh() }
            .onFailure { if (it is CancellationException) throw it; activity.restoreMessage(m); Toast.makeText(activity, it.message ?: "Could not delete", Toast.LENGTH_LONG).show() }
    }
}

internal suspend fun permanentlyDelete(token: String, m: Message, activity: InboxActivity) = PermanentDeleteRunner(token, m, activity).run()

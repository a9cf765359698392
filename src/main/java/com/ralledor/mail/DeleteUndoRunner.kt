package com.ralledor.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves a deleted message back to its origin folder, ignoring any failure, then refreshes the list.
 */
class DeleteUndoRunner(
    private val activity: InboxActivity,
    private val token: String,
    private val m: Message,
    private val originId: String
) {
    suspend fun run() {
        // Failure is swallowed so the reload below always runs.
        runCatching { withContext(Dispatchers.IO) { DeleteUndoMoveTask(token, m, originId).run() } }
        // Runs whether or not the move succeeded.
        activity.loadMail(false)
    }
}

internal suspend fun undoDelete(activity: InboxActivity, token: String, m: Message, originId: String) = DeleteUndoRunner(activity, token, m, originId).run()

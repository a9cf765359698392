package com.ralledor.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves an archived message back to its origin folder, ignoring any failure, then refreshes the list.
 */
class ArchiveUndoRunner(
    private val activity: InboxActivity,
    private val token: String,
    private val m: Message,
    private val originId: String
) {
    suspend fun run() {
        // Failure is swallowed so the list reload below always runs.
        runCatching { withContext(Dispatchers.IO) { ArchiveUndoMoveTask(token, m, originId).run() } }
        // Reloads whether or not the move succeeded.
        activity.loadMail(false)
    }
}

internal suspend fun undoArchive(activity: InboxActivity, token: String, m: Message, originId: String) = ArchiveUndoRunner(activity, token, m, originId).run()

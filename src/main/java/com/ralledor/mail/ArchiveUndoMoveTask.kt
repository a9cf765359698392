package com.ralledor.mail

/**
 * Moves an archived message back to its origin folder via the API.
 *
 * @param token authentication token
 * @param m the message to restore
 * @param originId folder id to restore the message to
 */
class ArchiveUndoMoveTask(private val token: String, private val m: Message, private val originId: String) {
    /**
     * Only m.id is sent; exceptions from the move propagate to the caller.
     */
    suspend fun run() { ApiClient.moveMessage(token, m.id, originId) }
}

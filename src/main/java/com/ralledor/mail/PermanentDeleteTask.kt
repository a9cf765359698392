package com.ralledor.mail

/**
 * Permanently deletes a message via the API.
 *
 * @param token authentication token
 * @param m the message to delete forever
 */
class PermanentDeleteTask(private val token: String, private val m: Message) {
    /**
     * Exceptions propagate; PermanentDeleteRunner relies on them to restore the row.
     */
    suspend fun run() { ApiClient.permanentDelete(token, m.id) }
}

package com.ralledor.mail

/**
 * Deletes a message via the API.
 *
 * @param token authentication token
 * @param m the message to delete
 */
class DeleteTask(private val token: String, private val m: Message) {
    /**
     * Only m.id is sent; any exception reaches the caller unhandled.
     */
    suspend fun run() { ApiClient.deleteMessage(token, m.id) }
}

package com.ralledor.mail

/**
 * Moves a message to the archive folder via the API.
 *
 * @param token authentication token
 * @param m the message to archive
 * @param archiveFolderId target folder id
 */
class ArchiveMoveTask(private val token: String, private val m: Message, private val archiveFolderId: String) {
    /**
     * Only the message id is sent; failures reach the caller uncaught.
     */
    suspend fun run() {
        ApiClient.moveMessage(token, m.id, archiveFolderId)
    }
}

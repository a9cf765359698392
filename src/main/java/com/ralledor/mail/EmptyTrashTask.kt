package com.ralledor.mail

/**
 * Empties the trash folder via the API.
 *
 * @param token authentication token
 */
class EmptyTrashTask(private val token: String) {
    /**
     * No folder id is sent; failures propagate to the caller uncaught.
     */
    suspend fun run() { ApiClient.emptyTrash(token) }
}

internal suspend fun emptyTrashOnServer(token: String) = EmptyTrashTask(token).run()

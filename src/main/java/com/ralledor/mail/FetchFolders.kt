package com.ralledor.mail

/**
 * Fetches the folder list.
 * Passes the token straight through; the return type is whatever ApiClient.getFolders returns.
 */
internal suspend fun fetchFolders(token: String): List<MailFolder> =
    ApiClient.getFolders(token)

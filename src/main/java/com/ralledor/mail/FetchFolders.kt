package com.ralledor.mail

/**
 * Passes the token straight through; the return type is whatever ApiClient.getFolders returns.
 */
private suspend fun fetchFolders(token: String) = ApiClient.getFolders(token)

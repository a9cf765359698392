package com.ralledor.mail

// Fetches the folder list.
private suspend fun fetchFolders(token: String): List<MailFolder> =
    ApiClient.getFolders(token)

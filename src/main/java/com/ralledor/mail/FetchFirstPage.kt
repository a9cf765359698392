package com.ralledor.mail

/** Fetch first page for the current list. */
private suspend fun InboxActivity.fetchFirstPage(token: String, q: Pair<String, String>): ApiClient.MessagePage =
    ApiClient.getMessages(token, q.first, q.second, query = currentSearchQuery())

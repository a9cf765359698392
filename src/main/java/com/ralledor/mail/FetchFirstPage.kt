/*
 * Fetches the first message page for a folder, filtered by the activity's current search query.
 */
package com.ralledor.mail

/** Fetch first page for the current list. */
private suspend fun InboxActivity.fetchFirstPage(token: String, q: Pair<String?, String?>): ApiClient.MessagePage =
    ApiClient.getMessages(token, q.first, q.second, query = currentSearchQuery())

/**
 * Packs folder and folderId into the pair fetchFirstPage reads as first and second.
 */
internal suspend fun fetchPage(token: String, folder: String?, folderId: String?, activity: InboxActivity) = activity.fetchFirstPage(token, folder to folderId)

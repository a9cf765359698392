/*
 * Fetches up to 50 older messages for a folder and the current search, paging from the activity's
 * cursorBefore and cursorBeforeId as they stand when called.
 */
package com.ralledor.mail

private suspend fun InboxActivity.fetchNextPage(token: String, q: Pair<String?, String?>): ApiClient.MessagePage =
    ApiClient.getMessages(
        token, q.first, q.second,
        query = currentSearchQuery(),
        limit = 50,
        before = cursorBefore,
        beforeId = cursorBeforeId
    )

internal suspend fun fetchOlderPage(token: String, folder: String?, folderId: String?, activity: InboxActivity) = activity.fetchNextPage(token, folder to folderId)

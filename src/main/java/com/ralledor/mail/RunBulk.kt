/*
 * Sends a bulk action to the server, then updates the list in place: archive, delete and spam drop
 * those ids, other actions patch flag bits. Empty state, drawer and unread subtitle follow, and
 * the progress bar stops either way.
 */
package com.ralledor.mail

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Send a bulk action, then update the list/counts immediately. */
private suspend fun InboxActivity.runBulk(action: String, ids: List<String>, successMsg: String, token: String) {
    try {
        withContext(Dispatchers.IO) { ApiClient.bulk(token, ids, action) }
        if (action == "archive" || action == "delete" || action == "spam") {
            // A hash set keeps each membership check constant time while scanning messages.
            val set = ids.toHashSet()
            messages.removeAll { it.id in set }
            adapter.submit(messages)
        } else {
            // Bit 1 marks read, bit 2 starred; e.g. flags 2 with read becomes 3, and unread on 3
            // gives 2. Any other action leaves flags unchanged.
            adapter.patchFlags(ids.toHashSet()) { m ->
                m.flags = when (action) {
                    "read" -> m.flags or 1
                    "unread" -> m.flags and 1.inv()
                    "star" -> m.flags or 2
                    else -> m.flags
                }
            }
        }
        Toast.makeText(this, successMsg, Toast.LENGTH_SHORT).show()
        updateEmptyState()
        scheduleDrawerRefresh()
        val unread = messages.count { (it.flags and 1) == 0 }
        toolbar.subtitle = subtitleFor(currentKey, unread) + updatedLabel()
    } catch (e: Exception) {
        Toast.makeText(this, e.message ?: "Action failed", Toast.LENGTH_LONG).show()
    } finally { topProgress.stopBar() }
}

internal suspend fun runBulkRequest(action: String, ids: List<String>, activity: InboxActivity, successMsg: String, token: String) = activity.runBulk(action, ids, successMsg, token)

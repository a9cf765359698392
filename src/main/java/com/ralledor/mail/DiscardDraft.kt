/*
 * Deletes the draft off the main thread, silently ignoring any exception the request throws.
 */
package com.ralledor.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ComposeActivity.discardDraft(token: String, id: String) {
        runCatching { withContext(Dispatchers.IO) { ApiClient.deleteDraft(token, id) } }
    }

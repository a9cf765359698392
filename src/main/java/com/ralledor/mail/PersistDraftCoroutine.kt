package com.ralledor.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves the draft off the main thread; on success remembers its id and the recipients it was saved with.
internal val ComposeActivity.persistDraftCoroutine: suspend (
    token: String,
    tos: List<String>,
    ccs: List<String>,
    bccs: List<String>,
    subject: String,
    body: String
) -> Unit
    get() = { token, tos, ccs, bccs, subject, body ->
        runCatching {
            // A failed save is swallowed and leaves draftId and savedDraftRecipients unchanged.
            withContext(Dispatchers.IO) {
                saveDraftWorker(token, tos, ccs, bccs, subject, body)
            }
        }.getOrNull()?.let { id ->
            draftId = id
            // Only the To list is kept, joined with commas: [a, b] becomes "a,b".
            savedDraftRecipients = tos.joinToString(",")
        }
    }

/*
 * Refetches the message by id on the IO dispatcher and rebinds the activity with the result.
 */
package com.ralledor.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFreshDetails(
    activity: MessageActivity,
    token: String,
    detail: MessageDetail,
) {
    // Failures are swallowed, so the details already shown stay in place.
    runCatching {
        withContext(Dispatchers.IO) { ApiClient.getMessage(token, detail.id) }
    }.onSuccess { fresh ->
        activity.bindDetails(fresh)
    }
}

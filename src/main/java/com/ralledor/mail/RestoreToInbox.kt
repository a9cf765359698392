/*
 * Marks the message as not spam on the IO dispatcher, then confirms with a toast and closes the
 * activity.
 */
package com.ralledor.mail

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreToInbox(
    activity: MessageActivity,
    token: String,
    detail: MessageDetail,
) {
    runCatching {
        // withContext returns to the caller's context before onSuccess runs, so the toast and
        // finish run back on the calling dispatcher.
        withContext(Dispatchers.IO) { ApiClient.reportNotSpam(token, detail.id) }
    }.onSuccess {
        Toast.makeText(activity, "Restored to inbox", Toast.LENGTH_SHORT).show()
        activity.finish()
    }.onFailure { activity.toastError(it) }
}

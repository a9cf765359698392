/*
 * Reports the message as spam on the IO dispatcher, then confirms with a toast and closes the
 * activity.
 */
package com.ralledor.mail

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportSpam(
    activity: MessageActivity,
    token: String,
    detail: MessageDetail,
) {
    runCatching {
        withContext(Dispatchers.IO) { ApiClient.reportSpam(token, detail.id) }
    }.onSuccess {
        Toast.makeText(activity, "Reported as spam", Toast.LENGTH_SHORT).show()
        // Finishing only on success keeps the message screen open when the report fails, with the
        // error shown through toastError.
        activity.finish()
    }.onFailure { activity.toastError(it) }
}

/*
 * Empties the server trash on the IO dispatcher; only if that succeeds does it reload the list
 * without a loading indicator, refresh the drawer and toast, otherwise it toasts the error
 * message.
 */
package com.ralledor.mail

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Empty the trash on the server, then refresh. */
internal suspend fun InboxActivity.emptyTrashAndRefresh(token: String) {
    runCatching {
        withContext(Dispatchers.IO) { emptyTrashOnServer(token) }
    }.onSuccess {
        loadMail(showLoading = false)
        scheduleDrawerRefresh()
        Toast.makeText(this, "Trash emptied", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        Toast.makeText(this, e.message ?: "Could not empty trash", Toast.LENGTH_LONG).show()
    }
}

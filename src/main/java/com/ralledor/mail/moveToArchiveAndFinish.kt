package com.ralledor.mail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MessageActivity.moveToArchiveAndFinish(token: String, d: MessageDetail, archiveId: String) {
    runCatching {
        withContext(Dispatchers.IO) {
            moveMessageToArchive(token, d, archiveId)
        }
    }.onSuccess {
        finish()
    }.onFailure { toastError(it) }
}

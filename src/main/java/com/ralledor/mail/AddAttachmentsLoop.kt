/*
 * Reads each URI on the IO dispatcher in turn, keeps the new attachments, then stops the progress
 * bar, redraws the list and reports unreadable URIs.
 */
package com.ralledor.mail

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ComposeActivity.addAttachmentsLoop(uris: List<Uri>) {
        var failures = 0
        for (uri in uris) {
            val attachment = withContext(Dispatchers.IO) { readAttachment(uri) }
            if (attachment == null) { failures++; continue }
            // A file with the same name and size as one already attached is skipped silently and
            // not counted as a failure.
            if (attachments.none { it.filename == attachment.filename && it.size == attachment.size }) {
                attachments.add(attachment)
            }
        }
        topProgress.stopBar()
        renderAttachments()
        if (failures > 0) {
            showError(if (failures == 1) "One attachment could not be added" else "$failures attachments could not be added")
        }
    }

package com.ralledor.mail

import android.net.Uri

fun MessageActivity.saveAttachmentToDownloads(att: AttachmentInfo, bytes: ByteArray): Uri? =
    saveToDownloads(att.name, att.mime, bytes)

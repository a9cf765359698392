package com.ralledor.mail

fun downloadAttachmentBytes(
    token: String,
    messageId: String,
    att: AttachmentInfo
): ByteArray? =
    ApiClient.downloadAttachment(token, messageId, att.id)

/*
 * Holds one message's full detail as returned by the message fetch; threadCount defaults to 1 when
 * a caller omits it.
 */
package com.ralledor.mail

data class MessageDetail(
    val id: String,
    val sender: String,
    val senderName: String,
    val senderAvatarUrl: String,
    val subject: String,
    val body: String,
    val isHtml: Boolean,
    val timestamp: Long,
    val recipients: List<String>,
    val ccRecipients: List<String>,
    val isEncrypted: Boolean,
    val spamScore: Int?,
    val messageId: String,
    val attachments: List<AttachmentInfo>,
    val threadCount: Int = 1
)

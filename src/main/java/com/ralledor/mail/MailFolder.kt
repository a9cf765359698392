package com.ralledor.mail

/** A mailbox folder with its unread message count. */
data class MailFolder(
    val id: String,
    val name: String,
    val type: String,
    val unreadCount: Int,
)

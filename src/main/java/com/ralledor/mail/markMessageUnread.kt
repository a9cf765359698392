package com.ralledor.mail

fun markMessageUnread(token: String, d: MessageDetail) = ApiClient.markUnread(token, d.id)

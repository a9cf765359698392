package com.ralledor.mail

fun deleteMessagePermanently(token: String, d: MessageDetail) = ApiClient.permanentDelete(token, d.id)

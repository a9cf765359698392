package com.ralledor.mail

fun toggleStarMessage(token: String, d: MessageDetail) = ApiClient.toggleStar(token, d.id)

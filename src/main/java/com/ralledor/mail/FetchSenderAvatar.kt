package com.ralledor.mail

/** Fetch the sender avatar image bytes. */
suspend fun fetchSenderAvatar(token: String, url: String): ByteArray? =
    ApiClient.fetchAvatarBytes(token, url)

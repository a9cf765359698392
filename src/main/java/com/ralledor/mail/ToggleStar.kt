package com.ralledor.mail

/** Toggle star on the server. */
internal suspend fun sendToggleStar(token: String, m: Message) {
    // Only m.id is sent; m's local flags are not changed here.
    ApiClient.toggleStar(token, m.id)
}

package com.ralledor.mail

/** Load the messages of the conversation that contains the given message. */
suspend fun fetchThread(token: String, currentId: String): List<Message> =
    ApiClient.getThread(token, currentId)

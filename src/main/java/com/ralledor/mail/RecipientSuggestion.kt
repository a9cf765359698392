package com.ralledor.mail

/** An address the server suggests while typing a recipient; name and avatarUrl may be empty. */
data class RecipientSuggestion(
    val email: String,
    val name: String,
    val avatarUrl: String,
)

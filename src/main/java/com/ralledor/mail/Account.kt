/*
 * Immutable account record holding login email, display name, personal email and avatar URL.
 */
package com.ralledor.mail

data class Account(
    val email: String,
    val displayName: String,
    val personalEmail: String,
    val avatarUrl: String,
)

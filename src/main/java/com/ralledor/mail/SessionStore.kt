package com.ralledor.mail

import android.content.Context
import android.content.SharedPreferences

/** The signed-in session (tokens, user id, email), kept in the SharedPreferences file "session". */
object SessionStore {
    private const val PREFS = "session"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_EMAIL = "email"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The stored access token, or null when signed out. */
    fun token(ctx: Context): String? = prefs(ctx).getString(KEY_ACCESS, null)

    /** The email address of the signed-in account, or null. */
    fun email(ctx: Context): String? = prefs(ctx).getString(KEY_EMAIL, null)

    /** Stores a new session; a null value removes that key, so nothing of an older session is kept. */
    fun save(context: Context, accessToken: String, refreshToken: String?, userId: String?, email: String?) {
        prefs(context).edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_EMAIL, email)
            .apply()
    }

    /** Forgets the session (sign out). */
    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }
}

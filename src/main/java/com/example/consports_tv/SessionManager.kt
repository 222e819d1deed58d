/*
 * Keeps the login token in private preferences; any stored token counts as logged in, and logout
 * clears the whole file.
 */
package com.example.consports_tv

import android.content.Context

class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("consports_tv", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString("token", null)

    fun setToken(value: String?) = prefs.edit().putString("token", value).apply()

    fun isLoggedIn(): Boolean = getToken() != null

    fun logout() = prefs.edit().clear().apply()
}

/*
 * Uses SecureTokenStorage for the token pair and java.util.prefs Preferences for everything else,
 * writing each Preferences change through immediately with flush.
 */
package ru.jalretec.finkeeper.data.remote

import java.util.prefs.Preferences
import ru.jalretec.finkeeper.BuildConfig

/**
 * Tokens live in the secure storage; user id, look and server address live in Preferences, which
 * survive restarts.
 */
class TokenStorage(
    private val secureStorage: SecureTokenStorage,
    private val prefs: Preferences = Preferences.userRoot().node("ru/jalretec/finkeeper"),
) {
    fun getAccessToken(): String? = secureStorage.accessToken

    fun getRefreshToken(): String? = secureStorage.refreshToken

    fun saveTokens(accessToken: String, refreshToken: String) {
        secureStorage.accessToken = accessToken
        secureStorage.refreshToken = refreshToken
    }

    /**
     * Clearing the tokens also forgets the user id, so getUserId falls back to 0.
     */
    fun clearTokens() {
        secureStorage.clear()
        putString(KEY_USER_ID, null)
    }

    /**
     * 0 means no signed-in user; setUserId stores the id as text and it is parsed back here.
     */
    fun getUserId(): Long = prefs.getLong(KEY_USER_ID, 0L)

    fun setUserId(userId: Long) = putString(KEY_USER_ID, userId.toString())

    fun getThemeMode(): String? = getString(KEY_THEME_MODE)

    fun setThemeMode(mode: String) = putString(KEY_THEME_MODE, mode)

    /**
     * A stored value that is not a number reads as null.
     */
    fun getUiScale(): Float? = getString(KEY_UI_SCALE)?.toFloatOrNull()

    fun setUiScale(scale: Float?) = putString(KEY_UI_SCALE, scale?.toString())

    /**
     * Takes a non-blank stored address first, then the FINKEEPER_SERVER_URL environment variable,
     * then the build default.
     */
    fun getServerUrl(): String = getString(KEY_SERVER_URL)?.takeIf { it.isNotBlank() }
        ?: System.getenv("FINKEEPER_SERVER_URL")?.takeIf { it.isNotBlank() }
        ?: BuildConfig.DEFAULT_SERVER_URL

    fun setServerUrl(url: String) = putString(KEY_SERVER_URL, url.trim())

    fun getString(key: String): String? = prefs.get(key, null)

    /**
     * null removes the key; flush pushes the change to the backing store right away.
     */
    fun putString(key: String, value: String?) {
        if (value == null) prefs.remove(key) else prefs.put(key, value)
        prefs.flush()
    }

    private companion object {
        const val KEY_USER_ID = "user_id"
        const val KEY_THEME_MODE = "theme_mode"
        const val KEY_UI_SCALE = "ui_scale"
        const val KEY_SERVER_URL = "server_url"
    }
}

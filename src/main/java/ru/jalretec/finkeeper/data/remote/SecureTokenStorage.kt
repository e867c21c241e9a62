/*
 * Contract for holding nullable access and refresh tokens, and clearing them.
 */
package ru.jalretec.finkeeper.data.remote

interface SecureTokenStorage {
    var accessToken: String?
    var refreshToken: String?

    fun clear()
}

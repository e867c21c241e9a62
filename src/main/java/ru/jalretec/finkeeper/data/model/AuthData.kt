/*
 * Pairs an access token and a refresh token with a User object.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AuthData(
    val accessToken: String,
    val refreshToken: String,
    val user: User
)

/*
 * Serializable user account; email is optional and unverified by default.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val username: String,
    val email: String? = null,
    val emailVerified: Boolean = false
)

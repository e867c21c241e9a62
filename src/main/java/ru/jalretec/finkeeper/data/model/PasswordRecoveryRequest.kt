/*
 * Serializable body holding just the email address whose password recovery is requested.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryRequest(
    val email: String
)

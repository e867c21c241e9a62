/*
 * Serializable response to a password recovery confirmation, carrying only a boolean success flag.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryConfirmResponse(
    val success: Boolean,
)

/*
 * Serializable recovery reply: a success flag, a message, and debug details that default to null
 * when absent.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryRequestResponse(
    val success: Boolean,
    val message: String,
    val debug: PasswordRecoveryDebug? = null
)

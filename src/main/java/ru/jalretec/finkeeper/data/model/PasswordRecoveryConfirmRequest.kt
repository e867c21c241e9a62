/*
 * Serializable request body pairing a recovery token with the new password, encoded under the key
 * newPassword.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryConfirmRequest(
    val token: String,
    @SerialName("newPassword")
    val newPassword: String,
)

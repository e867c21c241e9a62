/*
 * Serializable request body carrying the email verification confirmation token.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerificationConfirmRequest(
    val token: String
)

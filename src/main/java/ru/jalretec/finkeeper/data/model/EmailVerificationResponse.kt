/*
 * Serializable payload that pairs a success flag with a User, decoded through
 * kotlinx.serialization.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailVerificationResponse(
    val success: Boolean,
    val user: User
)

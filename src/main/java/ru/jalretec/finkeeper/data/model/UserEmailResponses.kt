/*
 * Serializable replies to email change and verification requests; delivery status and debug data
 * are optional and decode to null when absent.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UserEmailUpdateResponse(
    val user: User,
    val delivery: EmailDeliveryStatus? = null,
    val debug: EmailVerificationDebug? = null
)

@Serializable
data class UserEmailVerificationRequestResponse(
    val success: Boolean,
    val delivery: EmailDeliveryStatus? = null,
    val debug: EmailVerificationDebug? = null
)

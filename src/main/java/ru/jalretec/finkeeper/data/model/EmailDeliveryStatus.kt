/*
 * Serializable record of whether an email was delivered, with an optional reason.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EmailDeliveryStatus(
    val delivered: Boolean,
    val reason: String? = null
)

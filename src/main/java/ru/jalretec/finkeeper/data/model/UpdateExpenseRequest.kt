/*
 * Holds an expense's new amount and optional comment as a serializable payload.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateExpenseRequest(
    val amount: Double,
    val comment: String? = null
)

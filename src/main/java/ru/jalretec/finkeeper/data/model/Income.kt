/*
 * Serializable income tied to a month and an income source, with amount and date.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Income(
    val id: Int,
    val monthId: Int,
    val incomeSourceId: Int,
    val amount: Double,
    val date: String,
    val description: String? = null,
    val updatedAt: String? = null
)

/*
 * Serializable income source whose Int flags default to isActive 1, isFixed 0 and requireConfirm 0
 * when the JSON omits them.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class IncomeSource(
    val id: Int,
    val userId: Int = 0,
    val name: String,
    val isActive: Int = 1,
    val isFixed: Int = 0,
    val fixedAmount: Double? = null,
    val autoDay: Int? = null,
    val requireConfirm: Int = 0,
    val sortOrder: Int = 0,
    val updatedAt: String? = null
)

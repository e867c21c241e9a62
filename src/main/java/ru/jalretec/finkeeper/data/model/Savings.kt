/*
 * Serializable savings goals and their transactions; a transaction points to its goal by goalId
 * and may carry a monthId.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

/**
 * currentAmount and isAchieved default to zero when the JSON lacks them.
 */
@Serializable
data class SavingsGoal(
    val id: Int,
    val name: String,
    val targetAmount: Double,
    val currentAmount: Double = 0.0,
    val color: String? = null,
    val icon: String? = null,
    val targetDate: String? = null,
    val isAchieved: Int = 0,
    val updatedAt: String? = null
)

/** type is "deposit" or "withdrawal". */
@Serializable
data class SavingsTransaction(
    val id: Int,
    val goalId: Int,
    val monthId: Int? = null,
    val amount: Double,
    val type: String,
    val description: String? = null,
    val date: String
)

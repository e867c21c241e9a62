/*
 * Serializable request bodies, one data class per call, whose property names become the JSON keys
 * because none carries a SerialName. Optional fields are nullable with null defaults, so callers
 * fill in only what they need.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val username: String, val password: String)

@Serializable
data class RegisterRequest(val username: String, val password: String)

@Serializable
data class UpdatePasswordRequest(val currentPassword: String, val newPassword: String)

/**
 * isActive, isFixed and requireConfirm are Int rather than Boolean, defaulting to 1, 0 and 0; type
 * defaults to "expense", while fixedAmount and autoDay stay null unless set.
 */
@Serializable
data class CategoryRequest(
    val name: String,
    val type: String = "expense",
    val sortOrder: Int? = null,
    val isActive: Int = 1,
    val isFixed: Int = 0,
    val fixedAmount: Double? = null,
    val autoDay: Int? = null,
    val requireConfirm: Int = 0
)

@Serializable
data class IncomeSourceRequest(
    val name: String,
    val sortOrder: Int? = null,
    val isActive: Int = 1,
    val isFixed: Int = 0,
    val fixedAmount: Double? = null,
    val autoDay: Int? = null,
    val requireConfirm: Int = 0
)

@Serializable
data class ExpenseRequest(
    val monthId: Int,
    val categoryId: Int,
    val amount: Double,
    val date: String,
    val description: String? = null
)

@Serializable
data class IncomeRequest(
    val monthId: Int,
    val incomeSourceId: Int,
    val amount: Double,
    val date: String,
    val description: String? = null
)

@Serializable
data class BudgetRequest(val monthId: Int, val categoryId: Int, val limitAmount: Double)

@Serializable
data class SavingsGoalRequest(
    val name: String,
    val targetAmount: Double,
    val color: String? = null,
    val icon: String? = null,
    val targetDate: String? = null
)

/**
 * Unlike ExpenseRequest, monthId is nullable here, and type is a plain String with no default, so
 * each caller must choose it.
 */
@Serializable
data class SavingsTransactionRequest(
    val goalId: Int,
    val monthId: Int? = null,
    val amount: Double,
    val type: String,
    val description: String? = null,
    val date: String
)

@Serializable
data class RestoreBackupRequest(val confirmationText: String)

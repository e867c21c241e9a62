/*
 * Serializable expense of one month and category, with optional description, embedded category and
 * update timestamp.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Expense(
    val id: Int,
    val monthId: Int,
    val categoryId: Int,
    val amount: Double,
    val date: String,
    val description: String? = null,
    val category: Category? = null,
    val updatedAt: String? = null
)

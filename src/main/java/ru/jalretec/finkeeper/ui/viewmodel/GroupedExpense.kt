/*
 * Expenses of one category with their total, limit and a flag for exceeding it.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.Expense

data class GroupedExpense(
    val categoryId: Int,
    val categoryName: String,
    val items: List<Expense>,
    val total: Double,
    val limit: Double,
    val isOverLimit: Boolean
)

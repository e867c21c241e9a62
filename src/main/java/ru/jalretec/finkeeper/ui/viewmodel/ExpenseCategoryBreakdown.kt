/*
 * One breakdown slice: category label, summed amount and its percentage of the total.
 */
package ru.jalretec.finkeeper.ui.viewmodel

data class ExpenseCategoryBreakdown(
    val name: String,
    val amount: Double,
    val percentage: Double
)

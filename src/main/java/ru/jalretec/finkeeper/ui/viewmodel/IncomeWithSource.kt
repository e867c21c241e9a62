/*
 * Income entry paired with the display name of its source, its amount and its date.
 */
package ru.jalretec.finkeeper.ui.viewmodel

data class IncomeWithSource(
    val id: Int,
    val sourceName: String,
    val amount: Double,
    val date: String
)

/*
 * Builds an income row's delete handler: auto-applied entries show info instead of being queued
 * for deletion.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState

import ru.jalretec.finkeeper.ui.viewmodel.IncomeWithSource

internal fun IncomeDeleteClick(
    isAutoApplied: Boolean,
    showAutoInfo: () -> Unit,
    income: IncomeWithSource,
    deleteIncomeIdDelegate: MutableState<Int?>,
): () -> Unit = {
    if (isAutoApplied) {
        showAutoInfo()
    } else {
        // Setting the id lets the screen ask for confirmation.
        deleteIncomeIdDelegate.value = income.id
    }
}

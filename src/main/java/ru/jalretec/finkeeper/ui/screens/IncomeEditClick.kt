/*
 * Builds an income row's edit handler: auto-applied entries only show info, others open the shared
 * edit flow.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState

import ru.jalretec.finkeeper.ui.viewmodel.IncomeWithSource

internal fun IncomeEditClick(
    isAutoApplied: Boolean,
    showAutoInfo: () -> Unit,
    income: IncomeWithSource,
    editingEntryDelegate: MutableState<EditingEntry?>,
): () -> Unit = {
    if (isAutoApplied) {
        showAutoInfo()
    } else {
        // The comment is always passed as null, and isIncome = true marks this edit as an income.
        editingEntryDelegate.value = EditingEntry(
            id = income.id,
            currentAmount = income.amount,
            currentComment = null,
            isIncome = true
        )
    }
}

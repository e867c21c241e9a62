/*
 * Syncs the current user's expenses for one month by its local id, returning the repository's
 * Result.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.month.MonthData

internal suspend fun DashboardViewModel.syncExpenses(monthData: MonthData): Result<Unit> =
    expenseRepository.syncWithServer(currentUserId, monthData.localId)

/*
 * Syncs the current user's savings goals through the goal repository, returning its Result.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.repository.Result

internal suspend fun DashboardViewModel.syncSavingsGoals(): Result<Unit> =
    goalRepository.syncWithServer(currentUserId)

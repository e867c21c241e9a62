/*
 * Syncs the current user's categories through the category repository, returning its Result.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.repository.Result

internal suspend fun DashboardViewModel.syncCategories(): Result<Unit> =
    categoryRepository.syncWithServer(currentUserId)

/*
 * Syncs categories with the server for the current user. Unlike the month-bound steps, it needs no
 * month reference.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.repository.Result

internal class CategorySyncStep(private val viewModel: MonthViewModel) {
    suspend operator fun invoke(): Result<Unit> {
        return viewModel.categoryRepository.syncWithServer(
            viewModel.getCurrentUserId()
        )
    }
}

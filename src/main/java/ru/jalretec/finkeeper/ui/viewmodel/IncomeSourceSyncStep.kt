/*
 * Syncs income sources with the server for the current user only and returns the repository's
 * Result as is.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.repository.Result

internal class IncomeSourceSyncStep(private val viewModel: MonthViewModel) {
    suspend operator fun invoke(): Result<Unit> {
        return viewModel.incomeSourceRepository.syncWithServer(
            viewModel.getCurrentUserId()
        )
    }
}

package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.repository.Result

/**
 * Синхронизирует источники дохода текущего пользователя с сервером.
 */
internal suspend fun CategoriesViewModel.syncIncomeSourcesWithServer(): Result<Unit> =
    incomeSourceRepository.syncWithServer(currentUserId)

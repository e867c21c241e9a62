package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.repository.Result

/**
 * Синхронизирует категории текущего пользователя с сервером.
 */
internal suspend fun CategoriesViewModel.syncCategoriesWithServer(): Result<Unit> =
    categoryRepository.syncWithServer(currentUserId)

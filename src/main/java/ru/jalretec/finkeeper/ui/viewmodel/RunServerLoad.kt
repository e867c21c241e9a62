package ru.jalretec.finkeeper.ui.viewmodel

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update

/**
 * Выполняет серверную загрузку данных.
 *
 * Отменяет предыдущую загрузку, при необходимости управляет флагом
 * процесса обновления в состоянии и запускает серверную загрузку.
 */
internal suspend fun CategoriesViewModel.runServerLoad(previous: Job?, refreshing: Boolean) {
    // Waiting here keeps an older load from changing state after this one starts.
    previous?.cancelAndJoin()
    if (refreshing) {
        _state.update { it.copy(isRefreshing = true) }
    }
    try {
        loadFromServer()
    } finally {
        // The flag is cleared in finally, so it resets even when the load fails or is cancelled.
        if (refreshing) {
            _state.update { it.copy(isRefreshing = false) }
        }
    }
}

/*
 * Runs the body of one dashboard load. It cancels and awaits the previous load and keeps isSyncing
 * on while refreshing, clearing it on success or failure. It then starts one queued reload if one
 * was requested.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun DashboardViewModel.runStartLoad(
    previous: Job?,
    refreshing: Boolean,
) {
    previous?.cancelAndJoin()

    if (refreshing) {
        _state.value = _state.value.copy(isSyncing = true)
    }
    try {
        loadDataSuspend()
    } catch (error: Throwable) {
        if (refreshing) {
            _state.value = _state.value.copy(isSyncing = false)
        }
        throw error
    }

    if (refreshing) {
        _state.value = _state.value.copy(isSyncing = false)
    }

    if (pendingReload) {
        pendingReload = false
        startLoad(false)
    }
}

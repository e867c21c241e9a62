/*
 * Replaces the state with a copy where only the syncing flag changes.
 */
package ru.jalretec.finkeeper.ui.viewmodel

internal fun SettingsViewModel.setSyncingState(isSyncing: Boolean) {
    _state.value = _state.value.copy(isSyncing = isSyncing)
}

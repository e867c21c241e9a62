/*
 * Replaces the state with a copy where only the sync error text changes.
 */
package ru.jalretec.finkeeper.ui.viewmodel

internal fun SettingsViewModel.setSyncError(syncError: String) {
    _state.value = _state.value.copy(syncError = syncError)
}

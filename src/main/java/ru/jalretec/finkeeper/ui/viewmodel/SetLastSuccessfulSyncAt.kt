/*
 * Replaces the state with a copy where only the last successful sync text changes.
 */
package ru.jalretec.finkeeper.ui.viewmodel

internal fun SettingsViewModel.setLastSuccessfulSyncAt(lastSuccessfulSyncAt: String) {
    _state.value = _state.value.copy(lastSuccessfulSyncAt = lastSuccessfulSyncAt)
}

/*
 * Replaces the state with a copy where only the pending count changes.
 */
package ru.jalretec.finkeeper.ui.viewmodel

internal fun SettingsViewModel.setPendingCount(pendingCount: Long) {
    _state.value = _state.value.copy(pendingCount = pendingCount)
}

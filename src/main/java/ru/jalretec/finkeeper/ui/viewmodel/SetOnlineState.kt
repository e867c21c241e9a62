/*
 * Replaces the state with a copy where only the online flag changes.
 */
package ru.jalretec.finkeeper.ui.viewmodel

internal fun SettingsViewModel.setOnlineState(isOnline: Boolean) {
    _state.value = _state.value.copy(isOnline = isOnline)
}

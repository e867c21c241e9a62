/*
 * Starts a manual backup through the view model's API client; returns nothing.
 */
package ru.jalretec.finkeeper.ui.viewmodel

internal suspend fun SettingsViewModel.createManualBackup() {
    apiClient.createManualBackup()
}

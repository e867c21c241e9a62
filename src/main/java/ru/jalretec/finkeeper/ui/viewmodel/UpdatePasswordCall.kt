/*
 * Passes the current and new passwords by name to the API client's password update; returns
 * nothing.
 */
package ru.jalretec.finkeeper.ui.viewmodel

internal suspend fun SettingsViewModel.updatePasswordCall(
    currentPassword: String,
    newPassword: String
) {
    apiClient.updatePassword(
        currentPassword = currentPassword,
        newPassword = newPassword
    )
}

/*
 * Asks the API client to clear the user's email and returns its response unchanged.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.UserEmailUpdateResponse

internal suspend fun SettingsViewModel.clearUserEmailResponse(): UserEmailUpdateResponse {
    return apiClient.clearUserEmail()
}

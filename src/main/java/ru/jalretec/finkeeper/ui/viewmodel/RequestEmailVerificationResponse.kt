/*
 * Requests email verification through the API client and hands back its response object unchanged.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.UserEmailVerificationRequestResponse

internal suspend fun SettingsViewModel.requestEmailVerificationResponse(): UserEmailVerificationRequestResponse {
    return apiClient.requestEmailVerification()
}

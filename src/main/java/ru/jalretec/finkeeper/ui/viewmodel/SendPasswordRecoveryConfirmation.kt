/*
 * Forwards the token and new password to apiClient.confirmPasswordRecovery and returns its
 * response; neither value is normalized here.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.PasswordRecoveryConfirmResponse

internal suspend fun AuthViewModel.sendPasswordRecoveryConfirmation(
    normalizedToken: String,
    newPassword: String
): PasswordRecoveryConfirmResponse = apiClient.confirmPasswordRecovery(normalizedToken, newPassword)

/*
 * Passes the email unchanged to apiClient.requestPasswordRecovery and returns its response, so any
 * normalizing must happen before this call.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.PasswordRecoveryRequestResponse

internal suspend fun AuthViewModel.sendPasswordRecoveryRequest(normalizedEmail: String): PasswordRecoveryRequestResponse =
    apiClient.requestPasswordRecovery(normalizedEmail)

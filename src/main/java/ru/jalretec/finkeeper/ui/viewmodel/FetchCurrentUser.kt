/*
 * Suspends on apiClient.getMe and returns its User unchanged, with no extra handling.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.User

internal suspend fun AuthViewModel.fetchCurrentUser(): User = apiClient.getMe()

/*
 * Suspends on apiClient.login with the given credentials and returns its AuthData; it does not
 * trim the username itself.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.AuthData

internal suspend fun AuthViewModel.requestLogin(trimmedUsername: String, password: String): AuthData =
    apiClient.login(trimmedUsername, password)

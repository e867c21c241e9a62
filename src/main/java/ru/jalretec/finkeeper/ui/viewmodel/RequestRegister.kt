/*
 * Suspends on apiClient.register with the given credentials and returns its AuthData; it does not
 * trim the username itself.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.AuthData

internal suspend fun AuthViewModel.requestRegister(trimmedUsername: String, password: String): AuthData =
    apiClient.register(trimmedUsername, password)

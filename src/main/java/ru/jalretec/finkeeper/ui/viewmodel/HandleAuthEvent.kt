/*
 * Routes each AuthSessionEvent to updateLoggedOutState; only SessionExpired passes a message,
 * while LoggedOut calls it with no argument.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.remote.AuthSessionEvent

internal suspend fun AuthViewModel.handleAuthEvent(event: AuthSessionEvent) {
    when (event) {
        AuthSessionEvent.LoggedOut -> updateLoggedOutState()
        AuthSessionEvent.SessionExpired -> updateLoggedOutState("Сессия истекла. Войдите снова, чтобы продолжить работу.")
    }
}

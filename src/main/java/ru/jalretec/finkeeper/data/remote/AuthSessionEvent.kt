package ru.jalretec.finkeeper.data.remote

/**
 * События сессии авторизации.
 */
enum class AuthSessionEvent {
    /** Пользователь вышел из сессии. */
    LoggedOut,

    /** Сессия истекла или сброшена не по инициативе пользователя. */
    SessionExpired,
}

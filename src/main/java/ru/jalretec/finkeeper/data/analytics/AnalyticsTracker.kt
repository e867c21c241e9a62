package ru.jalretec.finkeeper.data.analytics

/**
 * Интерфейс для отправки событий аналитики.
 */
interface AnalyticsTracker {
    /**
     * Логирует просмотр экрана.
     */
    fun logScreen(screenName: String)

    /**
     * Логирует произвольное событие с параметрами.
     * @param name   имя события из [AnalyticsEvents]
     * @param params параметры события
     */
    fun logEvent(name: String, params: Map<String, Any?> = emptyMap())

    /**
     * Логирует исключение с указанием контекста.
     */
    fun logError(throwable: Throwable, context: String)

    /**
     * Устанавливает идентификатор пользователя; null сбрасывает его.
     */
    fun setUserId(userId: Long?)
}

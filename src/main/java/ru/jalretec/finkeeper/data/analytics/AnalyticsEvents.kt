package ru.jalretec.finkeeper.data.analytics

/**
 * Имена событий и параметров аналитики.
 *
 * Соглашение об именах: snake_case.
 */
object AnalyticsEvents {

    // ─── Показ экрана ────────────────────────────────────────────────────────────

    /**
     * Событие показа экрана; имя экрана передаётся в параметре [Params.SCREEN].
     */
    const val SCREEN_VIEW = "screen_view"

    // ─── Аутентификация ─────────────────────────────────────────────────────────

    const val AUTH_LOGIN_SUCCESS = "auth_login_success"
    /**
     * Event values are the names sent to analytics, so renaming a value splits its history in
     * reports. Only the constant names are safe to change.
     */
    const val AUTH_LOGIN_FAILED = "auth_login_failed"
    const val AUTH_REGISTER_SUCCESS = "auth_register_success"
    const val AUTH_REGISTER_FAILED = "auth_register_failed"
    const val AUTH_SOCIAL_START = "auth_social_start"
    const val AUTH_SOCIAL_SUCCESS = "auth_social_success"
    const val AUTH_SOCIAL_FAILED = "auth_social_failed"
    const val AUTH_LOGOUT = "auth_logout"
    const val AUTH_PASSWORD_RECOVERY_REQUESTED = "auth_password_recovery_requested"
    const val AUTH_PASSWORD_RECOVERY_CONFIRMED = "auth_password_recovery_confirmed"

    // ─── Сеть и сервер ──────────────────────────────────────────────────────────

    /** Устройство перешло в оффлайн-режим. */
    const val NETWORK_OFFLINE = "network_offline"

    /** Устройство восстановило подключение к сети. */
    const val NETWORK_ONLINE = "network_online"

    /** Сервер стал недоступен. */
    const val SERVER_UNREACHABLE = "server_unreachable"

    /** Сервер снова доступен. */
    const val SERVER_REACHABLE = "server_reachable"

    /** Синхронизация завершилась ошибкой. */
    const val SYNC_FAILED = "sync_failed"

    /** Пользователь запустил ручную синхронизацию. */
    const val SYNC_MANUAL_RETRY = "sync_manual_retry"

    // ─── Доходы / расходы ────────────────────────────────────────────────────────

    const val EXPENSE_ADDED = "expense_added"
    /**
     * Each operation has separate added, updated and deleted events. Keep the snake_case pattern
     * when adding new ones.
     */
    const val EXPENSE_UPDATED = "expense_updated"
    const val EXPENSE_DELETED = "expense_deleted"
    const val INCOME_ADDED = "income_added"
    const val INCOME_UPDATED = "income_updated"
    const val INCOME_DELETED = "income_deleted"
    const val BUDGET_SET = "budget_set"

    // ─── Плановые операции ───────────────────────────────────────────────────────

    const val PLANNED_CONFIRMED = "planned_confirmed"
    const val PLANNED_SKIPPED = "planned_skipped"
    const val PLANNED_OVERRIDDEN = "planned_overridden"
    const val PLANNED_RESET = "planned_reset"

    // ─── Управление категориями и источниками ────────────────────────────────────

    const val CATEGORY_ADDED = "category_added"
    const val CATEGORY_DELETED = "category_deleted"
    const val INCOME_SOURCE_ADDED = "income_source_added"
    const val INCOME_SOURCE_DELETED = "income_source_deleted"

    // ─── Накопления ─────────────────────────────────────────────────────────────

    const val SAVINGS_GOAL_CREATED = "savings_goal_created"
    const val SAVINGS_GOAL_DELETED = "savings_goal_deleted"
    const val SAVINGS_TX_ADDED = "savings_tx_added"

    // ─── Настройки ──────────────────────────────────────────────────────────────

    const val THEME_CHANGED = "theme_changed"
    const val BACKUP_CREATED = "backup_created"
    const val BACKUP_RESTORED = "backup_restored"
    const val EMAIL_VERIFICATION_REQUESTED = "email_verification_requested"

    // ─── Ошибки ─────────────────────────────────────────────────────────────────

    const val ERROR_OCCURRED = "error_occurred"

    // ─── Параметры событий ───────────────────────────────────────────────────────

    object Params {
        /** Имя экрана — для [SCREEN_VIEW]. */
        const val SCREEN = "screen"

        /** Провайдер входа. */
        const val PROVIDER = "provider"

        /** Является ли расход фиксированным. */
        const val IS_FIXED = "is_fixed"

        /** Тип операции. */
        const val TYPE = "type"

        /** Выбранная тема. */
        const val THEME = "theme"

        /** Была ли плановая операция отмечена как пропущенная. */
        const val SKIPPED = "skipped"

        /** Причина. */
        const val REASON = "reason"

        /** Контекст ошибки. */
        const val CONTEXT = "context"

        /** Класс исключения. */
        const val ERROR_TYPE = "error_type"

        /** Сообщение ошибки. */
        const val ERROR_MESSAGE = "error_message"
    }

    // ─── Имена экранов ──────────────────────────────────────────────────────────

    object Screens {
        /**
         * Screen names are sent as the value of Params.SCREEN with SCREEN_VIEW, so they must stay
         * stable like event names.
         */
        const val LOGIN = "login"
        const val DASHBOARD = "dashboard"
        const val MONTH_VIEW = "month_view"
        const val CATEGORIES = "categories"
        const val SAVINGS = "savings"
        const val SETTINGS = "settings"
    }
}

package ru.jalretec.finkeeper.data.local.database

/**
 * Источники доходов пользователя (например, «Зарплата»).
 *
 * Хранит типовые источники доходов (название + флаги фиксированности).
 */
data class Income_sources(
    val id: Long,
    val user_id: Long,
    val name: String,
    val sort_order: Long,
    val is_active: Long,
    /** Признак фиксированной суммы */
    val is_fixed: Long,
    /** Фиксированная сумма источника */
    val fixed_amount: Long?,
    /** День месяца для автогенерации */
    val auto_day: Long?,
    /** Требовать подтверждения при создании */
    val require_confirm: Long,
    val created_at: String,
    val updated_at: String,
    val server_id: String?,
    val sync_status: String,
)

package ru.jalretec.finkeeper.data.local.database

/**
 * Фактические расходы пользователя.
 */
data class Expenses(
    val id: Long,
    val user_id: Long,
    /** ID месяца, к которому относится расход */
    val month_id: Long,
    /** ID категории расходов */
    val category_id: Long,
    val amount: Long,
    val description: String?,
    /** Дата расхода */
    val date: String,
    val created_at: String,
    val updated_at: String,
    val server_id: String?,
    val sync_status: String,
    /** Признак скрытия записи */
    val is_hidden: Long,
)

/*
 * Row of budgets: a user's limit amount for one category in one month, plus sync status and an
 * optional server id.
 */
package ru.jalretec.finkeeper.data.local.database

data class Budgets(
    val id: Long,
    val user_id: Long,
    val month_id: Long,
    val category_id: Long,
    val limit_amount: Long,
    val created_at: String,
    val updated_at: String,
    val server_id: String?,
    val sync_status: String,
)

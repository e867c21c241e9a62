/*
 * Carries one savings transaction row, tied to a goal and optionally to a month, with server sync
 * state.
 */
package ru.jalretec.finkeeper.data.local.database

/**
 * Amount is a whole Long, and type is free text.
 */
data class Savings_transactions(
    val id: Long,
    val user_id: Long,
    val savings_goal_id: Long,
    val month_id: Long?,
    val amount: Long,
    val type: String,
    val description: String?,
    val date: String,
    val created_at: String,
    val updated_at: String,
    val server_id: String?,
    val sync_status: String,
)

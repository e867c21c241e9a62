/*
 * Carries one savings goal row with its amounts, optional display fields and server sync state.
 */
package ru.jalretec.finkeeper.data.local.database

/**
 * The achieved flag and both amounts are stored as Long.
 */
data class Savings_goals(
    val id: Long,
    val user_id: Long,
    val name: String,
    val target_amount: Long,
    val current_amount: Long,
    val color: String?,
    val icon: String?,
    val target_date: String?,
    val is_achieved: Long,
    val created_at: String,
    val updated_at: String,
    val server_id: String?,
    val sync_status: String,
)

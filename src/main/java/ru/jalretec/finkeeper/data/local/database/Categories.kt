/*
 * Row of a user's categories. is_active, is_fixed and require_confirm are stored as Long, while
 * icon, color, fixed_amount, auto_day and server_id may be null.
 */
package ru.jalretec.finkeeper.data.local.database

data class Categories(
    val id: Long,
    val user_id: Long,
    val name: String,
    val type: String,
    val icon: String?,
    val color: String?,
    val sort_order: Long,
    val is_active: Long,
    val is_fixed: Long,
    val fixed_amount: Long?,
    val auto_day: Long?,
    val require_confirm: Long,
    val created_at: String,
    val updated_at: String,
    val server_id: String?,
    val sync_status: String,
)

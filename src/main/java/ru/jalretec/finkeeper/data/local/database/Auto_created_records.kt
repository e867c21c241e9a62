/*
 * Row of auto-created records, linking a user's template to a month and a created record type.
 */
package ru.jalretec.finkeeper.data.local.database

data class Auto_created_records(
    val id: Long,
    val user_id: Long,
    val template_type: String,
    val template_id: Long,
    val month_id: Long,
    val created_record_type: String,
    val created_at: String,
)

package ru.jalretec.finkeeper.data.local.database

// Сущность очереди синхронизации
data class Sync_queue(
    val id: Long,
    val user_id: Long,
    val entity_type: String,
    val entity_id: Long,
    val operation: String,
    val payload: String?,
    val created_at: String,
    val retry_count: Long,
    val last_attempt: String?,
    val status: String,
    val error_message: String?
)

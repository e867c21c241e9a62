package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

/** entityType holds EntityType.value strings. */
@Serializable
data class DeletedRecord(
    val entityType: String,
    val entityId: Int,
    val deletedAt: String
)

package ru.jalretec.finkeeper.data.repository

import kotlinx.serialization.Serializable

/**
 * What a sync_queue row carries besides the entity reference; [operationId] is the Idempotency-Key
 * of a queued create, kept across retries.
 */
@Serializable
data class SyncQueuePayloadMetadata(
    val payload: String? = null,
    val deleteServerId: String? = null,
    val goalCurrentAmount: Long? = null,
    val reactivate: Boolean = false,
    val entityUpdatedAt: String? = null,
    val operationId: String? = null,
)

/*
 * Inserts or merges pending sync_queue rows for local changes, and renews create keys on request.
 * enqueue decodes the caller's metadata, overlays the goal amount, the reactivate flag and the
 * entity's current timestamp, then lets the newest pending row for the same user, entity type and
 * id decide whether that row is refreshed, deleted or joined by a new row.
 */
package ru.jalretec.finkeeper.data.repository

import ru.jalretec.finkeeper.data.local.dao.SyncQueueDao
import ru.jalretec.finkeeper.data.local.model.SyncOperation

/**
 * Writes sync_queue rows. A second change of one entity is merged with its newest pending row by
 * [resolveQueueMergeAction]; every row's metadata records the entity's updated_at at enqueue time.
 */
class SyncQueueCoordinator(
    private val queueDao: SyncQueueDao,
    private val entityUpdatedAt: (String, Long) -> String?,
    private val operationId: () -> String,
) {
    fun enqueue(
        userId: Long,
        entityType: String,
        entityId: Long,
        operation: String,
        payload: String?,
        goalCurrentAmount: Long?,
        reactivate: Boolean,
    ) {
        val given = decodeSyncQueuePayloadMetadata(payload) ?: SyncQueuePayloadMetadata()
        val metadata = given.copy(
            goalCurrentAmount = goalCurrentAmount ?: given.goalCurrentAmount,
            reactivate = reactivate || given.reactivate,
            entityUpdatedAt = entityUpdatedAt(entityType, entityId),
        )
        val existing = queueDao.getLatestFor(userId, entityType, entityId)
        when (resolveQueueMergeAction(existing?.operation, operation)) {
            QueueMergeAction.KEEP_EXISTING -> {
                // A pending delete stays as queued, and the later change of that entity is
                // ignored.
                if (existing!!.operation == SyncOperation.DELETE.value) return
                val kept = decodeSyncQueuePayloadMetadata(existing.payload) ?: SyncQueuePayloadMetadata()
                // Only the timestamp and goal amount are refreshed; the row's own operation,
                // payload and operationId stay, so a merged create keeps its Idempotency-Key.
                val refreshed = kept.copy(
                    entityUpdatedAt = metadata.entityUpdatedAt,
                    goalCurrentAmount = metadata.goalCurrentAmount ?: kept.goalCurrentAmount,
                )
                queueDao.updatePayloadAndOperation(existing.id, existing.operation, encodeSyncQueuePayloadMetadata(refreshed))
            }
            // The pending row and the new change cancel out, so nothing stays queued.
            QueueMergeAction.DROP_BOTH -> queueDao.deleteById(existing!!.id)
            QueueMergeAction.REPLACE_WITH_NEW -> {
                // Only inserts get a new key; other operations keep any operationId the caller's
                // metadata had.
                val withKey = if (operation == SyncOperation.INSERT.value) metadata.copy(operationId = operationId()) else metadata
                queueDao.insert(userId, entityType, entityId, operation, encodeSyncQueuePayloadMetadata(withKey))
            }
        }
    }

    /** A fresh idempotency key for a create the server refused to repeat with a changed body. */
    fun renewOperationId(itemId: Long, operation: String, payload: String?) {
        val metadata = decodeSyncQueuePayloadMetadata(payload) ?: SyncQueuePayloadMetadata()
        queueDao.updatePayloadAndOperation(itemId, operation, encodeSyncQueuePayloadMetadata(metadata.copy(operationId = operationId())))
    }
}

/*
 * Queues one local change under the caller's lock, refreshes the pending count and schedules a
 * debounced push. A non-positive user id is rejected before anything is queued, and any other
 * failure is logged and stored as the last sync error instead of being thrown.
 */
package ru.jalretec.finkeeper.data.repository

import java.util.concurrent.CancellationException

internal suspend fun SyncManager.runEnqueueSync(
    userId: Long,
    entityType: String,
    entityId: Long,
    operation: String,
    payload: String?,
    goalCurrentAmount: Long?,
    reactivate: Boolean
) {
    try {
        if (userId <= 0L) {
            val message = "Cannot enqueue sync: invalid userId=$userId for $entityType#$entityId"
            println("[SYNC] $message")
            _lastSyncError.value = message
            return
        }

        println("[SYNC] enqueueSync: type=$entityType, entityId=$entityId, op=$operation")
        queue.enqueue(
            userId = userId,
            entityType = entityType,
            entityId = entityId,
            operation = operation,
            payload = payload,
            goalCurrentAmount = goalCurrentAmount,
            reactivate = reactivate
        )
        updatePendingCount()
        // Scheduling runs after the count refresh; while the server is unreachable it does nothing
        // and the item stays queued.
        scheduleProcessQueue()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val errorMessage = e.message ?: e::class.simpleName ?: "Unknown enqueue sync error"
        println("[SYNC] enqueueSync ERROR: $errorMessage")
        _lastSyncError.value = errorMessage
        e.printStackTrace()
    }
}

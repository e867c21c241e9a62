/*
 * Queues local changes that are waiting to be pushed to the server. Each row names the entity
 * type, the local entity id, the operation and an optional payload. Rows stay pending while their
 * status is 'pending' or 'failed'. A failed push raises retry_count through incrementRetry, and
 * deleteById removes a row. getLatestFor together with updatePayloadAndOperation lets a caller
 * rewrite the newest queued change for an entity instead of adding another row.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase
import ru.jalretec.finkeeper.data.local.database.Sync_queue

data class SyncQueueEntity(
    val id: Long,
    val userId: Long,
    val entityType: String,
    val entityId: Long,
    val operation: String,
    val payload: String?,
    val createdAt: String,
    val retryCount: Long,
    val lastAttempt: String?,
    val status: String,
    val errorMessage: String?
)

/** "Pending" below means status 'pending' or 'failed': rows still to be pushed. */
class SyncQueueDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    fun insert(userId: Long, entityType: String, entityId: Long, operation: String, payload: String?): Long =
        database.transactionWithResult {
            // created_at is stamped when the row is queued. The id read back in the same
            // transaction is the one that updatePayloadAndOperation, incrementRetry and deleteById
            // take.
            queries.insertSyncQueueItem(userId, entityType, entityId, operation, payload, nowIso())
            queries.lastInsertRowId().executeAsOne()
        }

    /** Oldest first. */
    fun getPending(userId: Long): List<SyncQueueEntity> =
        queries.selectPendingSyncQueue(userId).executeAsList().map { it.toEntity() }

    /** The newest pending row for the entity, or null. */
    fun getLatestFor(userId: Long, entityType: String, entityId: Long): SyncQueueEntity? =
        queries.selectLatestPendingSyncQueueItem(userId, entityType, entityId).executeAsOneOrNull()?.toEntity()

    fun updatePayloadAndOperation(id: Long, operation: String, payload: String?) =
        queries.updateSyncQueuePayloadAndOperation(operation, payload, id)

    /** Counts a failed attempt: retry_count + 1, status 'failed'. */
    fun incrementRetry(id: Long, lastAttempt: String, errorMessage: String?) =
        queries.incrementSyncQueueRetry(lastAttempt, errorMessage, id)

    fun deleteById(id: Long) = queries.deleteSyncQueueItem(id)

    fun countPending(userId: Long): Long = queries.countPendingSyncQueue(userId).executeAsOne()

    private fun Sync_queue.toEntity() = SyncQueueEntity(
        id, user_id, entity_type, entity_id, operation, payload, created_at, retry_count, last_attempt, status,
        error_message
    )
}

package ru.jalretec.finkeeper.data.repository

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import ru.jalretec.finkeeper.data.local.model.SyncOperation

fun resolveQueueMergeAction(
    existingOperation: String?,
    newOperation: String
): QueueMergeAction {
    if (existingOperation == null) return QueueMergeAction.REPLACE_WITH_NEW
    return when {
        // A queued DELETE is final: later operations on the same entity never replace it.
        existingOperation == SyncOperation.DELETE.value -> QueueMergeAction.KEEP_EXISTING
        existingOperation == SyncOperation.INSERT.value && newOperation == SyncOperation.UPDATE.value ->
            QueueMergeAction.KEEP_EXISTING
        // Insert followed by delete cancels out, so neither is sent to the server.
        existingOperation == SyncOperation.INSERT.value && newOperation == SyncOperation.DELETE.value ->
            QueueMergeAction.DROP_BOTH
        else -> QueueMergeAction.REPLACE_WITH_NEW
    }
}

fun shouldApplyRemoteServerSnapshot(
    localUpdatedAt: String?,
    remoteUpdatedAt: String?
): Boolean {
    // Missing timestamps on either side count as no conflict, so the remote snapshot wins.
    if (remoteUpdatedAt.isNullOrBlank()) return true
    if (localUpdatedAt.isNullOrBlank()) return true
    // Plain string comparison; correct only when both timestamps share a fixed-width sortable
    // format.
    return remoteUpdatedAt > localUpdatedAt
}

val syncQueuePayloadJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
}

fun encodeSyncQueuePayloadMetadata(metadata: SyncQueuePayloadMetadata): String =
    syncQueuePayloadJson.encodeToString(metadata)

fun decodeSyncQueuePayloadMetadata(payload: String?): SyncQueuePayloadMetadata? {
    if (payload.isNullOrBlank()) return null
    return try {
        syncQueuePayloadJson.decodeFromString<SyncQueuePayloadMetadata>(payload)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Payload that is not metadata JSON is kept as raw payload rather than lost.
        SyncQueuePayloadMetadata(payload = payload)
    }
}

fun extractDeleteServerId(payload: String?): String? =
    decodeSyncQueuePayloadMetadata(payload)?.deleteServerId

fun shouldSkipOutdatedQueueItem(
    operation: String,
    payload: String?,
    currentUpdatedAt: String?,
    hasLaterItem: Boolean
): Boolean {
    // Only an UPDATE superseded by a later queued item can be skipped.
    if (operation != SyncOperation.UPDATE.value || !hasLaterItem) return false

    val metadata = decodeSyncQueuePayloadMetadata(payload) ?: return false
    // Goal amount changes and reactivations are never skipped.
    if (metadata.goalCurrentAmount != null || metadata.reactivate) return false

    val expectedEntityUpdatedAt = metadata.entityUpdatedAt ?: return false
    val actualEntityUpdatedAt = currentUpdatedAt ?: return false
    return expectedEntityUpdatedAt != actualEntityUpdatedAt
}

fun shouldPreserveDirtyStateAfterSuccessfulSync(
    operation: String,
    payload: String?,
    currentUpdatedAt: String?
): Boolean {
    if (operation == SyncOperation.DELETE.value) return false

    val metadata = decodeSyncQueuePayloadMetadata(payload)
    val expectedEntityUpdatedAt = metadata?.entityUpdatedAt ?: return false
    val actualEntityUpdatedAt = currentUpdatedAt ?: return false
    return expectedEntityUpdatedAt != actualEntityUpdatedAt
}

fun nextDeletedRecordsCursor(
    since: String?,
    fetched: List<String>,
    deferred: List<String>
): String? {
    val firstDeferred = deferred.minOrNull()
    if (firstDeferred == null) {
        return fetched.maxOrNull() ?: since
    }
    // Cursor stops before the earliest deferred record so it is fetched again; e.g. fetched a, c,
    // e with deferred d gives c.
    return fetched.filter { it < firstDeferred }.maxOrNull() ?: since
}

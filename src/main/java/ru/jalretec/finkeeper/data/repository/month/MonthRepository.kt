/*
 * Finds or creates local month rows and links them to server months. Local creation and the server
 * pull both run their lookup and insert under insertLock, so a year and month gets one row per
 * user. A month gets its server id either from syncWithServer, which matches server months by year
 * and month, or on demand from ensureOnServerChecked. resultOf, which these repositories use to
 * wrap their work in Result, and deletePayload for queued deletes are also defined here.
 */
package ru.jalretec.finkeeper.data.repository.month

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.MonthEntity
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.SyncQueuePayloadMetadata
import ru.jalretec.finkeeper.data.repository.encodeSyncQueuePayloadMetadata

class MonthRepository(
    internal val monthDao: MonthDao,
    private val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
) : KoinComponent {
    internal val syncManager: SyncManager by inject()
    internal val currentUserId: Long get() = tokenStorage.getUserId()
    /** Loads and the pull both look a month up before inserting it; the lock keeps them from inserting it twice. */
    private val insertLock = Mutex()

    /**
     * A new month starts with no server id and PENDING status, and no sync operation is queued for
     * it.
     */
    suspend fun getOrCreateLocalMonth(userId: Long, year: Int, month: Int): MonthData = insertLock.withLock {
        val existing = monthDao.getByYearMonth(userId, year.toLong(), month.toLong())
        if (existing != null) return@withLock existing.toData()
        val id = monthDao.insertAndReturn(userId, year.toLong(), month.toLong(), null, SyncStatus.PENDING.value)
        // Read back after the insert, so the returned data comes from the stored row.
        monthDao.getById(id)!!.toData()
    }

    suspend fun getLocalMonthById(localId: Long): MonthData? = monthDao.getById(localId)?.toData()

    /** True when the month has a server id, asking the server for one if needed; false when that fails. */
    suspend fun ensureOnServerChecked(localId: Long): Boolean {
        // An unknown local id gives false.
        val local = monthDao.getById(localId) ?: return false
        if (local.serverId != null) return true
        return try {
            val remote = apiClient.ensureMonth(local.year.toInt(), local.month.toInt())
            // Stores the server's month id on the row, so later calls return true without a
            // request.
            monthDao.markSynced(localId, remote.id.toString())
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    suspend fun syncWithServer(userId: Long): Result<Unit> = resultOf {
        // Fetched before the lock is taken, so the network call does not hold up local month
        // creation.
        val remoteMonths = apiClient.getMonths()
        insertLock.withLock {
            for (remote in remoteMonths) {
                val serverId = remote.id.toString()
                val local = monthDao.getByYearMonth(userId, remote.year.toLong(), remote.month.toLong())
                when {
                    // Missing months are added as SYNCED, and a row with a different server id is
                    // relinked. Local months the server lacks are left alone.
                    local == null -> monthDao.insertAndReturn(userId, remote.year.toLong(), remote.month.toLong(), serverId, SyncStatus.SYNCED.value)
                    local.serverId != serverId -> monthDao.markSynced(local.id, serverId)
                }
            }
        }
    }

    /**
     * A server id that is not a number maps to null.
     */
    private fun MonthEntity.toData() = MonthData(id, serverId?.toIntOrNull(), userId, year.toInt(), month.toInt())
}

/** Runs [block], turning any failure but cancellation into [Result.Error]. */
internal inline fun <T> resultOf(block: () -> T): Result<T> = try {
    // Because the function is inline, block may call suspend functions when resultOf is used
    // inside one.
    Result.success(block())
} catch (e: CancellationException) {
    // Rethrown so that cancellation is not turned into an error result.
    throw e
} catch (e: Exception) {
    Result.error(e)
}

/** Queue payload of a DELETE: the removed row's server id. */
internal fun deletePayload(serverId: String?): String =
    encodeSyncQueuePayloadMetadata(SyncQueuePayloadMetadata(deleteServerId = serverId))

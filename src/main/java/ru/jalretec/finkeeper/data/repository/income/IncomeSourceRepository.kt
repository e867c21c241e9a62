/*
 * Keeps the user's income sources locally and in step with the server. Renames, soft deletes and
 * reorders all go through save, which marks the row PENDING with a fresh timestamp and queues an
 * UPDATE. syncWithServer runs under pullLock. It links each remote source by server id, or through
 * matchIncomeSourceByName among rows that have none. It then inserts new sources or overwrites
 * rows that are not pending, and finally deactivates synced active rows the server no longer
 * lists. Fixed amounts are stored in hundredths and divided back for IncomeSource.
 */
package ru.jalretec.finkeeper.data.repository.income

import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.IncomeSourceDao
import ru.jalretec.finkeeper.data.local.dao.IncomeSourceEntity
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.IncomeSource
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.BlankNameException
import ru.jalretec.finkeeper.data.repository.DuplicateNameException
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.mergeReorderedSubset
import ru.jalretec.finkeeper.data.repository.month.resultOf
import ru.jalretec.finkeeper.data.repository.shouldApplyRemoteServerSnapshot

class IncomeSourceRepository(
    internal val incomeSourceDao: IncomeSourceDao,
    private val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
) : KoinComponent {
    internal val syncManager: SyncManager by inject()
    internal val currentUserId: Long get() = tokenStorage.getUserId()
    /**
     * Keeps overlapping pulls from both inserting the same remote source.
     */
    private val pullLock = Mutex()

    /**
     * Delegates to createIncomeSourceResult.
     */
    suspend fun createIncomeSource(
        name: String,
        userId: Long,
        isFixed: Boolean = false,
        fixedAmount: Double? = null,
        autoDay: Int? = null,
        requireConfirm: Boolean = false,
    ): Result<IncomeSource> = createIncomeSourceResult(name, userId, isFixed, fixedAmount, autoDay, requireConfirm)

    suspend fun getIncomeSources(userId: Long): Result<List<IncomeSource>> = resultOf {
        // Only rows returned by getActive are mapped. Fixed amounts in hundredths are divided
        // back, so 1234 becomes 12.34.
        incomeSourceDao.getActive(userId).map {
            IncomeSource(
                id = it.id.toInt(), userId = it.userId.toInt(), name = it.name, isActive = it.isActive.toInt(),
                isFixed = it.isFixed.toInt(), fixedAmount = it.fixedAmount?.let { a -> a / 100.0 }, autoDay = it.autoDay?.toInt(),
                requireConfirm = it.requireConfirm.toInt(), sortOrder = it.sortOrder.toInt(), updatedAt = it.updatedAt
            )
        }
    }

    suspend fun renameIncomeSource(id: Int, newName: String): Result<Unit> = resultOf {
        val name = newName.trim()
        // The name is trimmed first, so a name of spaces only counts as blank.
        if (name.isEmpty()) throw BlankNameException()
        val row = incomeSourceDao.getById(id.toLong()) ?: return@resultOf
        // The comparison ignores case and covers all of the user's rows, inactive ones included.
        // The row itself is left out, so a change of case alone is allowed and saved.
        if (incomeSourceDao.getAllByUser(row.userId).any { it.id != row.id && it.name.equals(name, true) }) throw DuplicateNameException(name)
        if (name != row.name) save(row, name = name)
    }

    suspend fun deleteIncomeSource(id: Int): Result<Unit> = resultOf {
        // This is a soft delete pushed as an UPDATE; an unknown id is a success with no change.
        incomeSourceDao.getById(id.toLong())?.let { save(it, isActive = 0) }
    }

    suspend fun reorderIncomeSources(orderedIds: List<Int>): Result<Unit> = resultOf {
        // The new order comes from mergeReorderedSubset, given the active rows' ids and the
        // requested ids.
        val rows = incomeSourceDao.getActive(currentUserId)
        val order = mergeReorderedSubset(rows.map { it.id }, orderedIds.map { it.toLong() })
        val byId = rows.associateBy { it.id }
        order.forEachIndexed { index, id ->
            val row = byId[id]
            // Positions are 1-based. A row already at its position is not saved or queued again,
            // so moving the last of three rows to the front rewrites all three.
            if (row != null && row.sortOrder != index + 1L) save(row, sortOrder = index + 1L)
        }
    }

    suspend fun syncWithServer(userId: Long): Result<Unit> = pullLock.withLock { resultOf {
        val remote = apiClient.getIncomeSources()
        for (r in remote) {
            val local = incomeSourceDao.getByServerId(userId, r.id.toString())
                ?: matchIncomeSourceByName(incomeSourceDao.getAllByUser(userId).filter { it.serverId == null }, r.name) { it.name }
            // Stored in hundredths: 12.34 becomes 1234.
            val fixedAmount = r.fixedAmount?.let { Math.round(it * 100) }
            if (local == null) {
                // A remote source whose name is already used by a local row that was not matched
                // above is skipped rather than inserted beside it.
                if (incomeSourceDao.getByName(userId, r.name) != null) continue
                incomeSourceDao.insert(
                    userId, r.name, r.sortOrder.toLong(), r.isActive.toLong(), r.isFixed.toLong(), fixedAmount,
                    r.autoDay?.toLong(), r.requireConfirm.toLong(), r.updatedAt, SyncStatus.SYNCED.value, r.id.toString()
                )
            } else if (local.syncStatus != SyncStatus.PENDING.value && shouldApplyRemoteServerSnapshot(local.updatedAt, r.updatedAt)) {
                // A missing remote timestamp keeps the local one, and a PENDING row is never
                // overwritten here.
                incomeSourceDao.update(
                    local.id, r.name, r.sortOrder.toLong(), r.isActive.toLong(), r.isFixed.toLong(), fixedAmount,
                    r.autoDay?.toLong(), r.requireConfirm.toLong(), r.id.toString(), SyncStatus.SYNCED.value,
                    r.updatedAt ?: local.updatedAt
                )
            }
        }
        // A synced row the server no longer lists was removed there.
        val remoteIds = remote.map { it.id.toString() }.toSet()
        // Only the active flag drops to 0; the status and timestamp stay, so nothing is queued and
        // the change is not pushed back.
        incomeSourceDao.getActive(userId)
            .filter { it.serverId != null && it.serverId !in remoteIds && it.syncStatus == SyncStatus.SYNCED.value }
            .forEach {
                incomeSourceDao.update(
                    it.id, it.name, it.sortOrder, 0, it.isFixed, it.fixedAmount, it.autoDay, it.requireConfirm,
                    it.serverId, it.syncStatus, it.updatedAt
                )
            }
    } }

    /**
     * Always sets PENDING and a new timestamp, so later pulls leave the row alone until it has
     * been pushed.
     */
    private fun save(row: IncomeSourceEntity, name: String = row.name, sortOrder: Long = row.sortOrder, isActive: Long = row.isActive) {
        incomeSourceDao.update(
            row.id, name, sortOrder, isActive, row.isFixed, row.fixedAmount, row.autoDay, row.requireConfirm,
            row.serverId, SyncStatus.PENDING.value, Instant.now().toString()
        )
        // Queued under currentUserId, read from TokenStorage, not under row.userId.
        syncManager.enqueueSync(currentUserId, EntityType.INCOME_SOURCE.value, row.id, SyncOperation.UPDATE.value)
    }
}

/*
 * Local-first repository for incomes. Create, update and delete write to the local DAO and then
 * queue a sync operation, while reads come only from the local DAO. syncWithServer pulls a month's
 * incomes from the API and merges them into local rows. It resolves each remote income's source by
 * server id, or failing that by name among local sources that have no server id. Amounts are kept
 * in hundredths locally and exposed as decimals through toModel, and each public call wraps its
 * body in resultOf.
 */
package ru.jalretec.finkeeper.data.repository.income

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.IncomeDao
import ru.jalretec.finkeeper.data.local.dao.IncomeEntity
import ru.jalretec.finkeeper.data.local.dao.IncomeSourceDao
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.nowIso
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.Income
import ru.jalretec.finkeeper.data.model.IncomeSource
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.month.deletePayload
import ru.jalretec.finkeeper.data.repository.month.resultOf
import ru.jalretec.finkeeper.data.repository.shouldApplyRemoteServerSnapshot

// Exact name first, then a unique case-insensitive match, then a unique partial match.
internal fun <T> matchIncomeSourceByName(
    sources: List<T>,
    remoteName: String,
    nameOf: (T) -> String,
): T? {
    // An exact match wins even if other sources differ from it only by case.
    val exact = sources.firstOrNull { nameOf(it) == remoteName }
    if (exact != null) {
        return exact
    }

    val caseInsensitiveMatches = sources.filter { nameOf(it).equals(remoteName, ignoreCase = true) }
    // An ambiguous case-insensitive result counts as no match: "salary" against "Salary" and
    // "SALARY" falls through to the partial step.
    caseInsensitiveMatches.singleOrNull()?.let { return it }

    // Containment is checked both ways, so remote "Salary" matches a local "Salary main" and
    // remote "Salary main" matches a local "Salary".
    val partialMatches = sources.filter {
        nameOf(it).contains(remoteName, ignoreCase = true) ||
            remoteName.contains(nameOf(it), ignoreCase = true)
    }
    // Returns null when no source or more than one source matches partially.
    return partialMatches.singleOrNull()
}

class IncomeRepository(
    internal val incomeDao: IncomeDao,
    private val monthDao: MonthDao,
    private val incomeSourceDao: IncomeSourceDao,
    private val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
) : KoinComponent {
    /**
     * Supplied by Koin instead of the constructor.
     */
    internal val syncManager: SyncManager by inject()
    /**
     * Read from token storage on every access, not cached.
     */
    internal val currentUserId: Long get() = tokenStorage.getUserId()

    suspend fun createIncome(
        userId: Long,
        monthId: Long,
        incomeSourceId: Long,
        amount: Double,
        description: String?,
        date: String
    ): Result<Income> = resultOf {
        val now = nowIso()
        // The positional order is createdAt and updatedAt (both now), then a null server id and
        // PENDING status.
        val id = incomeDao.insertAndReturn(
            userId, monthId, incomeSourceId, Math.round(amount * 100), description, date, now, now, null, SyncStatus.PENDING.value
        )
        syncManager.enqueueSync(userId, EntityType.INCOME.value, id, SyncOperation.INSERT.value)
        // Returns the stored row; a missing row makes the !! throw inside resultOf.
        incomeDao.getById(id)!!.toModel()
    }

    suspend fun getIncomesByMonth(monthLocalId: Long): Result<List<Income>> = resultOf {
        incomeDao.getByMonth(monthLocalId).map { it.toModel() }
    }

    suspend fun updateIncome(id: Int, amount: Double, description: String?): Result<Unit> = resultOf {
        val local = incomeDao.getById(id.toLong()) ?: throw NoSuchElementException("Доход не найден")
        incomeDao.update(
            local.id, local.incomeSourceId, Math.round(amount * 100), description?.takeIf { it.isNotBlank() }, local.date,
            nowIso(), SyncStatus.PENDING.value
        )
        syncManager.enqueueSync(local.userId, EntityType.INCOME.value, local.id, SyncOperation.UPDATE.value)
    }

    suspend fun deleteIncome(id: Int): Result<Unit> = resultOf {
        // An unknown id is treated as already deleted and returns success without queuing
        // anything.
        val local = incomeDao.getById(id.toLong()) ?: return@resultOf
        incomeDao.deleteById(local.id)
        // local.serverId goes into the payload, because the row is deleted before the queue entry
        // is created.
        syncManager.enqueueSync(
            local.userId, EntityType.INCOME.value, local.id, SyncOperation.DELETE.value, deletePayload(local.serverId)
        )
    }

    /** Pulls the month's incomes; pending local rows are left as they are. */
    suspend fun syncWithServer(userId: Long, monthLocalId: Long): Result<Unit> = resultOf {
        // Nothing is pulled when the month has no server id or that id is not numeric.
        val serverMonthId = monthDao.getById(monthLocalId)?.serverId?.toIntOrNull() ?: return@resultOf
        val remoteList = apiClient.getIncomes(serverMonthId)
        // This snapshot is taken before the loop, so rows inserted during the loop are not in it.
        val unsent = incomeDao.getByMonth(monthLocalId).filter { it.serverId == null }
        var remoteSources: List<IncomeSource>? = null
        for (remote in remoteList) {
            val sourceId = incomeSourceDao.getByServerId(userId, remote.incomeSourceId.toString())?.id ?: run {
                // The remote source list is fetched at most once per call, and only if some server
                // id lookup fails.
                val sources = remoteSources ?: apiClient.getIncomeSources().also { remoteSources = it }
                val name = sources.firstOrNull { it.id == remote.incomeSourceId }?.name ?: return@run null
                // Only local sources without a server id are offered for name matching, so a
                // source already linked to another remote one is not claimed twice.
                val candidates = incomeSourceDao.getAllByUser(userId).filter { it.serverId == null }
                matchIncomeSourceByName(candidates, name) { it.name }?.id
            } ?: continue
            val local = incomeDao.getByServerId(userId, remote.id.toString())
            val amount = Math.round(remote.amount * 100)
            // A missing remote timestamp is replaced by the current time for both timestamps of
            // the stored row.
            val updatedAt = remote.updatedAt ?: nowIso()
            if (local == null) {
                // A row still being pushed has no server id yet; it is not pulled in a second time.
                if (unsent.any { it.incomeSourceId == sourceId && it.amount == amount && it.date == remote.date }) continue
                incomeDao.insertAndReturn(
                    userId, monthLocalId, sourceId, amount, remote.description, remote.date, updatedAt, updatedAt,
                    remote.id.toString(), SyncStatus.SYNCED.value
                )
            } else if (local.syncStatus != SyncStatus.PENDING.value &&
                shouldApplyRemoteServerSnapshot(local.updatedAt, remote.updatedAt)
            ) {
                // The local id is kept, but source, amount, description and date take the remote
                // values and the row is marked SYNCED.
                incomeDao.update(
                    local.id, sourceId, amount, remote.description, remote.date, updatedAt, SyncStatus.SYNCED.value
                )
            }
        }
    }

    /**
     * Converts stored hundredths back to a decimal amount, for example 115 becomes 1.15.
     */
    private fun IncomeEntity.toModel() = Income(
        id = id.toInt(),
        monthId = monthId.toInt(),
        incomeSourceId = incomeSourceId.toInt(),
        amount = amount / 100.0,
        date = date,
        description = description,
        updatedAt = updatedAt
    )
}

/*
 * Keeps month-by-category spending limits in the local database and reconciles them with the
 * server. setBudget writes a row as PENDING and queues an INSERT or UPDATE through SyncManager.
 * getBudgets maps the stored rows to Budget models. syncWithServer pulls one month's limits and
 * writes them as SYNCED rows, matching them by server id or by month and category; it does nothing
 * useful until the month and categories are linked to server ids.
 */
package ru.jalretec.finkeeper.data.repository.budget

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.BudgetDao
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.nowIso
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.Budget
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.month.resultOf
import ru.jalretec.finkeeper.data.repository.shouldApplyRemoteServerSnapshot

class BudgetRepository(
    internal val budgetDao: BudgetDao,
    private val monthDao: MonthDao,
    private val categoryDao: CategoryDao,
    private val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
) : KoinComponent {
    internal val syncManager: SyncManager by inject()
    internal val currentUserId: Long get() = tokenStorage.getUserId()

    suspend fun getBudgets(monthLocalId: Long): Result<List<Budget>> = resultOf {
        budgetDao.getByMonth(monthLocalId).map {
            // Ids are narrowed from Long to Int and the stored whole-number limit is widened back
            // to Double.
            Budget(it.id.toInt(), it.monthId.toInt(), it.categoryId.toInt(), it.limitAmount.toDouble(), it.updatedAt)
        }
    }

    /** One limit per month and category: an existing row is updated, else a new one is added. */
    suspend fun setBudget(userId: Long, monthLocalId: Long, categoryId: Long, limit: Double): Result<Unit> = resultOf {
        val now = nowIso()
        val existing = budgetDao.getByMonthAndCategory(monthLocalId, categoryId)
        if (existing != null) {
            // toLong drops any fraction toward zero, so 1500.75 is stored as 1500. The row goes
            // back to PENDING, so the pull below will not overwrite it before it is pushed.
            budgetDao.update(existing.id, limit.toLong(), now, SyncStatus.PENDING.value)
            syncManager.enqueueSync(userId, EntityType.BUDGET.value, existing.id, SyncOperation.UPDATE.value)
        } else {
            val id = budgetDao.insertAndReturn(
                userId, monthLocalId, categoryId, limit.toLong(), now, now, null, SyncStatus.PENDING.value
            )
            syncManager.enqueueSync(userId, EntityType.BUDGET.value, id, SyncOperation.INSERT.value)
        }
    }

    suspend fun syncWithServer(userId: Long, monthLocalId: Long): Result<Unit> = resultOf {
        // Without a numeric server id for the month there is nothing to ask for, and the pull ends
        // as a success with no changes.
        val serverMonthId = monthDao.getById(monthLocalId)?.serverId?.toIntOrNull() ?: return@resultOf
        for (remote in apiClient.getBudgets(serverMonthId)) {
            // A limit whose category has no local row linked to that server id is skipped.
            val categoryId = categoryDao.getByServerId(userId, remote.categoryId.toString())?.id ?: continue
            val serverId = remote.id.toString()
            // The month-and-category fallback links a limit set offline before its first push,
            // instead of adding a second row.
            val local = budgetDao.getByServerId(userId, serverId)
                ?: budgetDao.getByMonthAndCategory(monthLocalId, categoryId)
            val updatedAt = remote.updatedAt ?: nowIso()
            // A missing row is inserted as SYNCED. An existing row is overwritten only when it has
            // no unpushed change and shouldApplyRemoteServerSnapshot accepts the two timestamps.
            if (local == null) {
                budgetDao.insertAndReturn(
                    userId, monthLocalId, categoryId, remote.limitAmount.toLong(), updatedAt, updatedAt, serverId,
                    SyncStatus.SYNCED.value
                )
            } else if (local.syncStatus != SyncStatus.PENDING.value &&
                shouldApplyRemoteServerSnapshot(local.updatedAt, remote.updatedAt)
            ) {
                budgetDao.update(local.id, remote.limitAmount.toLong(), updatedAt, SyncStatus.SYNCED.value)
                // Only a row found through the month-and-category fallback can lack this server
                // id, so this stores the link.
                if (local.serverId != serverId) budgetDao.markSynced(local.id, serverId)
            }
        }
    }
}

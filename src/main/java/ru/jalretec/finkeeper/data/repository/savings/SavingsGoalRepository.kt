/*
 * Keeps savings goals in the local database and reconciles them with the server. Reads and writes
 * go through SavingsGoalDao, and each local create or delete is also queued through SyncManager,
 * which Koin provides. syncWithServer pulls the server list and either inserts or overwrites local
 * rows. It leaves alone any goal whose own change, or any of whose transactions, is still pending.
 * SavingsTransactionDao is read only to decide and carry out a deletion and to hold back a pull.
 */
package ru.jalretec.finkeeper.data.repository.savings

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.SavingsGoalDao
import ru.jalretec.finkeeper.data.local.dao.SavingsGoalEntity
import ru.jalretec.finkeeper.data.local.dao.SavingsTransactionDao
import ru.jalretec.finkeeper.data.local.dao.nowIso
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.SavingsGoal
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.ApiException
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.BlankNameException
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.month.deletePayload
import ru.jalretec.finkeeper.data.repository.month.resultOf
import ru.jalretec.finkeeper.data.repository.shouldApplyRemoteServerSnapshot

class SavingsGoalRepository(
    internal val savingsGoalDao: SavingsGoalDao,
    private val apiClient: ApiClient,
    tokenStorage: TokenStorage,
    private val txDao: SavingsTransactionDao,
) : KoinComponent {
    /**
     * Resolved lazily from Koin on first access, so it must be registered before any method here
     * queues a sync.
     */
    internal val syncManager: SyncManager by inject()
    /**
     * Makes concurrent syncWithServer calls on this instance run one after another, so two pulls
     * cannot both see a goal as missing and insert it twice.
     */
    private val pullLock = Mutex()

    /**
     * Goals come only from the local table; the server is not contacted here.
     */
    suspend fun getGoals(userId: Long): Result<List<SavingsGoal>> = resultOf {
        savingsGoalDao.getAllByUser(userId).map { it.toModel() }
    }

    suspend fun createGoal(userId: Long, name: String, targetAmount: Double): Result<SavingsGoal> = resultOf {
        // Surrounding spaces are dropped first, so a name made only of spaces counts as blank.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) throw BlankNameException()
        val now = nowIso()
        // The fraction is cut off: 1500.75 becomes 1500.
        val target = targetAmount.toLong()
        // A new goal starts with current amount 0 and no color, icon, date or server id, and is
        // marked pending. It counts as achieved at once when the target is 0 or less, since 0
        // already reaches it.
        val id = savingsGoalDao.insertAndReturn(
            userId, trimmed, target, 0, null, null, null, if (target <= 0) 1 else 0, now, now, null, SyncStatus.PENDING.value
        )
        // The insert is queued under the new local id while the row's serverId is still null;
        // syncWithServer relies on that null to recognize a goal not yet known to the server.
        syncManager.enqueueSync(userId, EntityType.SAVINGS_GOAL.value, id, SyncOperation.INSERT.value)
        // Re-read so the returned model holds what the table stored; the row was just inserted, so
        // it is expected to exist.
        savingsGoalDao.getById(id)!!.toModel()
    }

    /** A goal holding money is refused; its transactions go with it, as on the server. */
    suspend fun deleteGoal(id: Int): Result<Unit> = resultOf {
        // A goal that is already gone counts as deleted, and the block ends without an error.
        val goal = savingsGoalDao.getById(id.toLong()) ?: return@resultOf
        // Any positive amount blocks deletion with an ApiException carrying status 409 and the
        // not-empty code.
        if (goal.currentAmount > 0) {
            throw ApiException(409, "Нельзя удалить копилку, в которой есть деньги", ApiException.CODE_SAVINGS_GOAL_NOT_EMPTY)
        }
        val transactions = txDao.getByGoal(goal.id)
        // Unsent transactions of a goal the server knows must reach it first, or it would still see money there.
        if (goal.serverId != null && transactions.any { it.serverId == null }) {
            throw IllegalStateException("Копилка ещё не синхронизирована, попробуйте позже")
        }
        // Transactions are removed one by one by local id, before the goal row.
        transactions.forEach { txDao.deleteById(it.id) }
        savingsGoalDao.deleteById(goal.id)
        // The delete payload is built from the serverId read before the row was removed, because
        // the row can no longer be looked up afterwards. A goal that was never sent has a null
        // server id here.
        syncManager.enqueueSync(
            goal.userId, EntityType.SAVINGS_GOAL.value, goal.id, SyncOperation.DELETE.value, deletePayload(goal.serverId)
        )
    }

    /** Pulls the goals; a pending goal or one with unsent transactions keeps its local amount. */
    suspend fun syncWithServer(userId: Long): Result<Unit> = pullLock.withLock { resultOf {
        for (r in apiClient.getSavingsGoals()) {
            // Re-read on each pass, so a goal inserted earlier in this same loop is found when
            // later entries are matched.
            val locals = savingsGoalDao.getAllByUser(userId)
            val serverId = r.id.toString()
            val local = locals.firstOrNull { it.serverId == serverId }
            // A missing server timestamp becomes the current time for the stored fields, while the
            // comparison below still gets the raw value.
            val updatedAt = r.updatedAt ?: nowIso()
            if (local == null) {
                // A goal still being pushed has no server id yet; it is not pulled in a second time.
                if (locals.any { it.serverId == null && it.name == r.name }) continue
                // A server goal new to the device is stored as synced, with the server timestamp
                // as both its created and updated time.
                savingsGoalDao.insertAndReturn(
                    userId, r.name, r.targetAmount.toLong(), r.currentAmount.toLong(), r.color, r.icon, r.targetDate,
                    r.isAchieved.toLong(), updatedAt, updatedAt, serverId, SyncStatus.SYNCED.value
                )
            } else if (local.syncStatus != SyncStatus.PENDING.value &&
                txDao.getByGoal(local.id).none { it.syncStatus == SyncStatus.PENDING.value } &&
                shouldApplyRemoteServerSnapshot(local.updatedAt, r.updatedAt)
            ) {
                // Overwrites the local goal only when it has no pending change of its own, none of
                // its transactions is pending, and shouldApplyRemoteServerSnapshot accepts the
                // server timestamp against the local one.
                savingsGoalDao.update(
                    local.id, r.name, r.targetAmount.toLong(), r.currentAmount.toLong(), r.color, r.icon, r.targetDate,
                    r.isAchieved.toLong(), updatedAt, SyncStatus.SYNCED.value
                )
            }
        }
    } }

    /**
     * Maps the stored row to the model: ids narrow from Long to Int and amounts widen to Double.
     */
    private fun SavingsGoalEntity.toModel() = SavingsGoal(
        id.toInt(), name, targetAmount.toDouble(), currentAmount.toDouble(), color, icon, targetDate, isAchieved.toInt(), updatedAt
    )
}

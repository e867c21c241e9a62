/*
 * Records deposits to and withdrawals from savings goals, and pulls the server's transactions into
 * the local table. addTransaction writes the transaction and the goal's new current amount
 * together and queues both for sync, so the stored goal amount moves with each recorded
 * transaction. syncWithServer only adds rows the device lacks and skips rows that look like this
 * device's own unsent transactions, so a pull does not duplicate them. A goal must already be
 * stored locally before its transactions can be pulled.
 */
package ru.jalretec.finkeeper.data.repository.savings

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.SavingsGoalDao
import ru.jalretec.finkeeper.data.local.dao.SavingsTransactionDao
import ru.jalretec.finkeeper.data.local.dao.SavingsTransactionEntity
import ru.jalretec.finkeeper.data.local.dao.nowIso
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.SavingsTransaction
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.ApiException
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.month.resultOf

/**
 * Stored in the type column; getMonthSavings counts every type other than the withdrawal string as
 * money going in.
 */
internal const val SAVINGS_DEPOSIT = "deposit"
internal const val SAVINGS_WITHDRAWAL = "withdrawal"

class SavingsTransactionRepository(
    internal val txDao: SavingsTransactionDao,
    private val goalDao: SavingsGoalDao,
    private val apiClient: ApiClient,
    tokenStorage: TokenStorage,
    private val monthDao: MonthDao,
) : KoinComponent {
    /**
     * Resolved lazily from Koin on first access.
     */
    internal val syncManager: SyncManager by inject()
    /**
     * Makes concurrent pulls on this instance run one after another, so the same server
     * transaction cannot be inserted twice.
     */
    private val pullLock = Mutex()

    /** Records the transaction and moves the goal's current amount; a withdrawal over it is refused. */
    suspend fun addTransaction(
        userId: Long,
        goalId: Int,
        amount: Double,
        type: String,
        monthLocalId: Long?,
        date: String,
    ): Result<SavingsTransaction> = resultOf {
        // A goal id that is not in the local table is reported as a 404 not-found ApiException.
        val goal = goalDao.getById(goalId.toLong())
            ?: throw ApiException(404, "Копилка не найдена", ApiException.CODE_RECORD_NOT_FOUND)
        // The amount is cut to a whole number first: 0.9 becomes 0 and is refused as no amount.
        val value = amount.toLong()
        if (value <= 0) throw IllegalArgumentException("Введите сумму")
        val current = when (type) {
            SAVINGS_DEPOSIT -> goal.currentAmount + value
            // A withdrawal may empty the goal but not take it below zero: with 500 saved,
            // withdrawing 500 leaves 0 and withdrawing 501 is refused.
            SAVINGS_WITHDRAWAL -> if (value > goal.currentAmount) {
                throw ApiException(400, "Недостаточно средств в копилке", "INSUFFICIENT_FUNDS")
            } else goal.currentAmount - value
            else -> throw IllegalArgumentException("Неизвестный тип операции")
        }
        val now = nowIso()
        // Saved as pending with no description and no server id; the month link may be null.
        val id = txDao.insertAndReturn(userId, goal.id, monthLocalId, value, type, null, date, now, now, null, SyncStatus.PENDING.value)
        // The achieved flag is recomputed from the new amount. With a target of 1000 and 900
        // saved, a deposit of 100 gives 1000 and flag 1; a later withdrawal below the target sets
        // the flag back to 0.
        goalDao.updateCurrentAmount(goal.id, current, if (current >= goal.targetAmount) 1 else 0, now, SyncStatus.PENDING.value)
        // The transaction is queued before the goal update, and the goal entry carries the new
        // total as goalCurrentAmount.
        syncManager.enqueueSync(
            userId, EntityType.SAVINGS_TRANSACTION.value, id, SyncOperation.INSERT.value, hasFinancialImpact = true
        )
        syncManager.enqueueSync(
            userId, EntityType.SAVINGS_GOAL.value, goal.id, SyncOperation.UPDATE.value, goalCurrentAmount = current
        )
        // Re-read so the returned model holds what the table stored.
        txDao.getById(id)!!.toModel()
    }

    /** Deposits minus withdrawals of the month. */
    suspend fun getMonthSavings(monthLocalId: Long): Double =
        txDao.getByMonth(monthLocalId).sumOf { if (it.type == SAVINGS_WITHDRAWAL) -it.amount else it.amount }.toDouble()

    /** Pulls transactions the device does not have yet (they are never edited). */
    suspend fun syncWithServer(userId: Long): Result<Unit> = pullLock.withLock { resultOf {
        // Snapshot, taken once before the loop, of the transactions this device has not sent yet.
        // Rows inserted by this pull carry a server id, so they never join it.
        val unsent = txDao.getByUser(userId).filter { it.serverId == null }
        for (r in apiClient.getSavingsTransactions()) {
            val serverId = r.id.toString()
            // Already stored under this server id, so there is nothing to do, since transactions
            // are not edited.
            if (txDao.getByServerId(userId, serverId) != null) continue
            // A transaction whose goal is not stored locally is skipped. It is considered again on
            // a later pull, once the goal has been pulled.
            val goal = goalDao.getByServerId(userId, r.goalId.toString()) ?: continue
            val amount = r.amount.toLong()
            // Same goal, amount, type and date as an unsent local transaction: it is taken as that
            // transaction on its way to the server and skipped, so it is not stored twice.
            if (unsent.any { it.savingsGoalId == goal.id && it.amount == amount && it.type == r.type && it.date == r.date }) continue
            // The month is looked up by server month id first. When that id is absent or unknown
            // locally, the year and month come from the first two dash-separated parts of the
            // date, and a non-numeric part becomes 0. If neither lookup finds a month, the row is
            // stored without one.
            val month = r.monthId?.let { monthDao.getByServerId(userId, it.toString()) }
                ?: r.date.split("-").takeIf { it.size >= 2 }?.let {
                    monthDao.getByYearMonth(userId, it[0].toLongOrNull() ?: 0, it[1].toLongOrNull() ?: 0)
                }
            val now = nowIso()
            // Pulled rows are stored as synced, with the local current time as their created and
            // updated time.
            txDao.insertAndReturn(
                userId, goal.id, month?.id, amount, r.type, r.description, r.date, now, now, serverId, SyncStatus.SYNCED.value
            )
        }
    } }

    /**
     * Maps the stored row to the model: ids narrow to Int and the amount widens to Double.
     */
    private fun SavingsTransactionEntity.toModel() =
        SavingsTransaction(id.toInt(), savingsGoalId.toInt(), monthId?.toInt(), amount.toDouble(), type, description, date)
}

/*
 * Records movements of money for a savings goal, each with a type string, an amount and a date,
 * and optionally tied to a month (monthId may be null). Lists are filtered by goal, by user or by
 * month. Inserts return the rowid read in one transaction, and update can move a transaction to
 * another goal or month.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase
import ru.jalretec.finkeeper.data.local.database.Savings_transactions

data class SavingsTransactionEntity(
    val id: Long,
    val userId: Long,
    val savingsGoalId: Long,
    val monthId: Long?,
    val amount: Long,
    val type: String,
    val description: String?,
    val date: String,
    val createdAt: String,
    val updatedAt: String,
    val serverId: String?,
    val syncStatus: String
)

class SavingsTransactionDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    fun getById(id: Long): SavingsTransactionEntity? =
        queries.selectSavingsTransactionById(id).executeAsOneOrNull()?.toEntity()

    /**
     * LIMIT 1 means at most one row is returned for the user and server id pair.
     */
    fun getByServerId(userId: Long, serverId: String): SavingsTransactionEntity? =
        queries.selectSavingsTransactionByServerId(userId, serverId).executeAsOneOrNull()?.toEntity()

    /** Lists below: newest date first. */
    fun getByGoal(goalId: Long): List<SavingsTransactionEntity> =
        queries.selectSavingsTransactionsByGoal(goalId).executeAsList().map { it.toEntity() }

    fun getByUser(userId: Long): List<SavingsTransactionEntity> =
        queries.selectSavingsTransactionsByUser(userId).executeAsList().map { it.toEntity() }

    fun getByMonth(monthId: Long): List<SavingsTransactionEntity> =
        queries.selectSavingsTransactionsByMonth(monthId).executeAsList().map { it.toEntity() }

    fun insertAndReturn(
        userId: Long,
        savingsGoalId: Long,
        monthId: Long?,
        amount: Long,
        type: String,
        description: String?,
        date: String,
        createdAt: String,
        updatedAt: String,
        serverId: String?,
        syncStatus: String
    ): Long = database.transactionWithResult {
        queries.insertSavingsTransaction(
            userId, savingsGoalId, monthId, amount, type, description, date, createdAt, updatedAt, serverId,
            syncStatus
        )
        // This read runs in the same transaction as the insert, so the id belongs to the new row.
        queries.lastInsertRowId().executeAsOne()
    }

    fun update(
        id: Long,
        savingsGoalId: Long,
        monthId: Long?,
        amount: Long,
        type: String,
        description: String?,
        date: String,
        updatedAt: String,
        syncStatus: String
    ) {
        // Rewrites the goal, month, amount, type, description, date and status together; the
        // goal's stored current amount is not touched here.
        queries.updateSavingsTransaction(savingsGoalId, monthId, amount, type, description, date, updatedAt, syncStatus, id)
    }

    fun markSynced(id: Long, serverId: String) = queries.markSavingsTransactionSynced(serverId, id)

    fun deleteById(id: Long) = queries.deleteSavingsTransaction(id)

    private fun Savings_transactions.toEntity() = SavingsTransactionEntity(
        id, user_id, savings_goal_id, month_id, amount, type, description, date, created_at, updated_at,
        server_id, sync_status
    )
}

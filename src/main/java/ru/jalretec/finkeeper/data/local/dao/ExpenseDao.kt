/*
 * Holds expense rows per month and category, each tagged with a sync status and, once pushed, a
 * server id. Queries return ExpenseEntity, and lists are ordered newest date first with the later
 * id first on ties. The insert reads back its rowid in the same transaction. isHidden is stored as
 * a Long and is written only at insert time.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.Expenses
import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase

data class ExpenseEntity(
    val id: Long,
    val userId: Long,
    val monthId: Long,
    val categoryId: Long,
    val amount: Long,
    val description: String?,
    val date: String,
    val createdAt: String,
    val updatedAt: String,
    val serverId: String?,
    val syncStatus: String,
    val isHidden: Long
)

class ExpenseDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    fun getById(id: Long): ExpenseEntity? = queries.selectExpenseById(id).executeAsOneOrNull()?.toEntity()

    fun getByServerId(userId: Long, serverId: String): ExpenseEntity? =
        queries.selectExpenseByServerId(userId, serverId).executeAsOneOrNull()?.toEntity()

    /** Newest date first. */
    fun getByMonth(monthId: Long): List<ExpenseEntity> =
        queries.selectExpensesByMonth(monthId).executeAsList().map { it.toEntity() }

    /**
     * Returns all months of the user, newest date first and later id first on equal dates.
     */
    fun getByUser(userId: Long): List<ExpenseEntity> =
        queries.selectExpensesByUser(userId).executeAsList().map { it.toEntity() }

    fun insertAndReturn(
        userId: Long,
        monthId: Long,
        categoryId: Long,
        amount: Long,
        description: String?,
        date: String,
        createdAt: String,
        updatedAt: String,
        serverId: String?,
        syncStatus: String,
        isHidden: Long
    ): Long = database.transactionWithResult {
        queries.insertExpense(
            userId, monthId, categoryId, amount, description, date, createdAt, updatedAt, serverId,
            syncStatus, isHidden
        )
        // This read runs in the same transaction as the insert, so it is the new expense's rowid.
        queries.lastInsertRowId().executeAsOne()
    }

    fun update(
        id: Long,
        categoryId: Long,
        amount: Long,
        description: String?,
        date: String,
        updatedAt: String,
        syncStatus: String
    ) {
        // The month, the hidden flag, created_at and the server id keep their values; markSynced
        // is what sets the server id.
        queries.updateExpense(categoryId, amount, description, date, updatedAt, syncStatus, id)
    }

    fun markSynced(id: Long, serverId: String) = queries.markExpenseSynced(serverId, id)

    fun deleteById(id: Long) = queries.deleteExpense(id)

    private fun Expenses.toEntity() = ExpenseEntity(
        id, user_id, month_id, category_id, amount, description, date, created_at, updated_at, server_id,
        sync_status, is_hidden
    )
}

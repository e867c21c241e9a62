/*
 * Reads and writes budget rows, converting the generated Budgets rows into BudgetEntity. New rows
 * are inserted and their id is read back in the same transaction. markSynced later records the
 * server id and sets sync_status to 'synced'.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.Budgets
import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase

data class BudgetEntity(
    val id: Long,
    val userId: Long,
    val monthId: Long,
    val categoryId: Long,
    val limitAmount: Long,
    val createdAt: String,
    val updatedAt: String,
    val serverId: String?,
    val syncStatus: String
)

class BudgetDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    fun getById(id: Long): BudgetEntity? = queries.selectBudgetById(id).executeAsOneOrNull()?.toEntity()

    fun getByServerId(userId: Long, serverId: String): BudgetEntity? =
        queries.selectBudgetByServerId(userId, serverId).executeAsOneOrNull()?.toEntity()

    fun getByMonth(monthId: Long): List<BudgetEntity> =
        queries.selectBudgetsByMonth(monthId).executeAsList().map { it.toEntity() }

    /**
     * When a month and category have several budgets, LIMIT 1 means only one of them is returned.
     */
    fun getByMonthAndCategory(monthId: Long, categoryId: Long): BudgetEntity? =
        queries.selectBudgetByMonthAndCategory(monthId, categoryId).executeAsOneOrNull()?.toEntity()

    fun insertAndReturn(
        userId: Long,
        monthId: Long,
        categoryId: Long,
        limitAmount: Long,
        createdAt: String,
        updatedAt: String,
        serverId: String?,
        syncStatus: String
    ): Long = database.transactionWithResult {
        queries.insertBudget(userId, monthId, categoryId, limitAmount, createdAt, updatedAt, serverId, syncStatus)
        // This read runs in the same transaction as the insert, so the id returned is the rowid of
        // the budget just added.
        queries.lastInsertRowId().executeAsOne()
    }

    /**
     * Only the limit, the timestamp and the sync status change; the month, the category and the
     * server id keep their values.
     */
    fun update(id: Long, limitAmount: Long, updatedAt: String, syncStatus: String) =
        queries.updateBudget(limitAmount, updatedAt, syncStatus, id)

    fun markSynced(id: Long, serverId: String) = queries.markBudgetSynced(serverId, id)

    fun deleteById(id: Long) = queries.deleteBudget(id)

    private fun Budgets.toEntity() = BudgetEntity(
        id, user_id, month_id, category_id, limit_amount, created_at, updated_at, server_id, sync_status
    )
}

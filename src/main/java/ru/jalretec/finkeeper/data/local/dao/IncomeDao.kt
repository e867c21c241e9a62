/*
 * Same shape as the expense store, but keyed by income source instead of category and without a
 * hidden flag. Lists come newest date first with id breaking ties. Inserts return the new rowid
 * read in one transaction, and markSynced stores the server id and sets the status to 'synced'.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase
import ru.jalretec.finkeeper.data.local.database.Incomes

data class IncomeEntity(
    val id: Long,
    val userId: Long,
    val monthId: Long,
    val incomeSourceId: Long,
    val amount: Long,
    val description: String?,
    val date: String,
    val createdAt: String,
    val updatedAt: String,
    val serverId: String?,
    val syncStatus: String
)

class IncomeDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    fun getById(id: Long): IncomeEntity? = queries.selectIncomeById(id).executeAsOneOrNull()?.toEntity()

    /**
     * Matches the server id within one user; LIMIT 1 keeps the result to a single row.
     */
    fun getByServerId(userId: Long, serverId: String): IncomeEntity? =
        queries.selectIncomeByServerId(userId, serverId).executeAsOneOrNull()?.toEntity()

    /** Newest date first. */
    fun getByMonth(monthId: Long): List<IncomeEntity> =
        queries.selectIncomesByMonth(monthId).executeAsList().map { it.toEntity() }

    /**
     * Returns every income of the user across all months, newest date first.
     */
    fun getByUser(userId: Long): List<IncomeEntity> =
        queries.selectIncomesByUser(userId).executeAsList().map { it.toEntity() }

    fun insertAndReturn(
        userId: Long,
        monthId: Long,
        incomeSourceId: Long,
        amount: Long,
        description: String?,
        date: String,
        createdAt: String,
        updatedAt: String,
        serverId: String?,
        syncStatus: String
    ): Long = database.transactionWithResult {
        queries.insertIncome(
            userId, monthId, incomeSourceId, amount, description, date, createdAt, updatedAt, serverId, syncStatus
        )
        // This read runs in the same transaction as the insert, giving this income's rowid.
        queries.lastInsertRowId().executeAsOne()
    }

    fun update(
        id: Long,
        incomeSourceId: Long,
        amount: Long,
        description: String?,
        date: String,
        updatedAt: String,
        syncStatus: String
    ) {
        // The month, created_at and server id are not changed, so the month an income belongs to
        // is fixed at insert.
        queries.updateIncome(incomeSourceId, amount, description, date, updatedAt, syncStatus, id)
    }

    fun markSynced(id: Long, serverId: String) = queries.markIncomeSynced(serverId, id)

    fun deleteById(id: Long) = queries.deleteIncome(id)

    private fun Incomes.toEntity() = IncomeEntity(
        id, user_id, month_id, income_source_id, amount, description, date, created_at, updated_at,
        server_id, sync_status
    )
}

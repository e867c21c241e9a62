/*
 * Stores a user's month rows, found by local id, by server id or by year and month. Months are not
 * edited after insert: besides the insert, the only writes are markSynced and deleteById.
 * insertAndReturn reads the new rowid within the same transaction as the insert.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase
import ru.jalretec.finkeeper.data.local.database.Months

data class MonthEntity(
    val id: Long,
    val userId: Long,
    val year: Long,
    val month: Long,
    val createdAt: String,
    val updatedAt: String,
    val serverId: String?,
    val syncStatus: String
)

class MonthDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    fun getById(id: Long): MonthEntity? = queries.selectMonthById(id).executeAsOneOrNull()?.toEntity()

    fun getByServerId(userId: Long, serverId: String): MonthEntity? =
        queries.selectMonthByServerId(userId, serverId).executeAsOneOrNull()?.toEntity()

    fun getByYearMonth(userId: Long, year: Long, month: Long): MonthEntity? =
        queries.selectMonthByYearMonth(userId, year, month).executeAsOneOrNull()?.toEntity()

    /** Oldest month first. */
    fun getAllByUser(userId: Long): List<MonthEntity> =
        queries.selectMonthsByUser(userId).executeAsList().map { it.toEntity() }

    /**
     * serverId and syncStatus come from the caller, so a month can be inserted with its server id
     * already set.
     */
    fun insertAndReturn(userId: Long, year: Long, month: Long, serverId: String?, syncStatus: String): Long =
        database.transactionWithResult {
            // One timestamp is used for both created_at and updated_at.
            val now = nowIso()
            queries.insertMonth(userId, year, month, now, now, serverId, syncStatus)
            queries.lastInsertRowId().executeAsOne()
        }

    fun markSynced(id: Long, serverId: String) = queries.markMonthSynced(serverId, id)

    fun deleteById(id: Long) = queries.deleteMonth(id)

    private fun Months.toEntity() = MonthEntity(id, user_id, year, month, created_at, updated_at, server_id, sync_status)
}

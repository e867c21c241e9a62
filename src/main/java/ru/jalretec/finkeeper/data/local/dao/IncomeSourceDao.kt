/*
 * Manages income sources, which carry the same fixed-amount fields as categories (fixed_amount,
 * auto_day, require_confirm) but no type, icon or color. Unlike the other stores, this one stamps
 * timestamps itself with nowIso(): insert sets created_at to now, and update defaults updated_at
 * to now. Lists are ordered by sort_order then id. Inserts return the rowid read within the same
 * transaction.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase
import ru.jalretec.finkeeper.data.local.database.Income_sources

data class IncomeSourceEntity(
    val id: Long,
    val userId: Long,
    val name: String,
    val sortOrder: Long,
    val isActive: Long,
    val isFixed: Long,
    val fixedAmount: Long?,
    val autoDay: Long?,
    val requireConfirm: Long,
    val createdAt: String,
    val updatedAt: String,
    val serverId: String?,
    val syncStatus: String
)

class IncomeSourceDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    fun getById(id: Long): IncomeSourceEntity? = queries.selectIncomeSourceById(id).executeAsOneOrNull()?.toEntity()

    fun getByServerId(userId: Long, serverId: String): IncomeSourceEntity? =
        queries.selectIncomeSourceByServerId(userId, serverId).executeAsOneOrNull()?.toEntity()

    /**
     * Matches the exact name within the user; if several sources share the name,
     * executeAsOneOrNull throws instead of picking one.
     */
    fun getByName(userId: Long, name: String): IncomeSourceEntity? =
        queries.selectIncomeSourceByName(userId, name).executeAsOneOrNull()?.toEntity()

    /** 0 when the user has no sources yet. */
    fun getMaxSortOrder(userId: Long): Long = queries.selectMaxIncomeSourceSortOrder(userId).executeAsOneOrNull() ?: 0L

    /**
     * Returns only rows with is_active = 1; getAllByUser also returns inactive ones.
     */
    fun getActive(userId: Long): List<IncomeSourceEntity> =
        queries.selectActiveIncomeSources(userId).executeAsList().map { it.toEntity() }

    fun getAllByUser(userId: Long): List<IncomeSourceEntity> =
        queries.selectIncomeSourcesByUser(userId).executeAsList().map { it.toEntity() }

    /** A null localUpdatedAt stamps the row with the current time. */
    fun insert(
        userId: Long,
        name: String,
        sortOrder: Long,
        isActive: Long,
        isFixed: Long,
        fixedAmount: Long?,
        autoDay: Long?,
        requireConfirm: Long,
        localUpdatedAt: String?,
        syncStatus: String,
        serverId: String? = null
    ): Long = database.transactionWithResult {
        // The time is taken once, so created_at and, when no localUpdatedAt is given, updated_at
        // hold the same instant. A caller can pass localUpdatedAt to keep an existing time.
        val now = nowIso()
        queries.insertIncomeSource(
            userId, name, sortOrder, isActive, isFixed, fixedAmount, autoDay, requireConfirm, now,
            localUpdatedAt ?: now, serverId, syncStatus
        )
        queries.lastInsertRowId().executeAsOne()
    }

    /**
     * updatedAt defaults to the time of the call, and passing a value keeps another timestamp.
     * serverId is written as given, so a null clears any stored one.
     */
    fun update(
        id: Long,
        name: String,
        sortOrder: Long,
        isActive: Long,
        isFixed: Long,
        fixedAmount: Long?,
        autoDay: Long?,
        requireConfirm: Long,
        serverId: String?,
        syncStatus: String,
        updatedAt: String = nowIso()
    ) {
        queries.updateIncomeSource(
            name, sortOrder, isActive, isFixed, fixedAmount, autoDay, requireConfirm, updatedAt, serverId,
            syncStatus, id
        )
    }

    fun markSynced(id: Long, serverId: String) = queries.markIncomeSourceSynced(serverId, id)

    fun deleteById(id: Long) = queries.deleteIncomeSource(id)

    private fun Income_sources.toEntity() = IncomeSourceEntity(
        id, user_id, name, sort_order, is_active, is_fixed, fixed_amount, auto_day, require_confirm,
        created_at, updated_at, server_id, sync_status
    )
}

/*
 * Stores the user's expense and income categories, including optional fixed-amount settings
 * (fixed_amount, auto_day, require_confirm) held as nullable or 0/1 Long columns. Lookups return a
 * CategoryEntity or null, and lists are ordered by sort_order then id. Inserts read the new rowid
 * inside one transaction. Flags such as isActive are Longs, and the active queries compare them
 * with 1.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.Categories
import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase

data class CategoryEntity(
    val id: Long,
    val userId: Long,
    val name: String,
    val type: String,
    val icon: String?,
    val color: String?,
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

class CategoryDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    /**
     * Lookup by local primary key; returns null when no row has that id.
     */
    fun getById(id: Long): CategoryEntity? = queries.selectCategoryById(id).executeAsOneOrNull()?.toEntity()

    fun getByServerId(userId: Long, serverId: String): CategoryEntity? =
        queries.selectCategoryByServerId(userId, serverId).executeAsOneOrNull()?.toEntity()

    fun getByName(userId: Long, name: String): CategoryEntity? =
        queries.selectCategoryByName(userId, name).executeAsOneOrNull()?.toEntity()

    /**
     * Returns null when the user has no categories, unlike IncomeSourceDao.getMaxSortOrder, which
     * returns 0 in that case. The query takes the highest sort_order with LIMIT 1.
     */
    fun getMaxSortOrder(userId: Long): Long? = queries.selectMaxCategorySortOrder(userId).executeAsOneOrNull()

    /** Active and inactive categories of the user, in sort order. */
    fun getAllByUser(userId: Long): List<CategoryEntity> =
        queries.selectCategoriesByUser(userId).executeAsList().map { it.toEntity() }

    /**
     * Returns only rows with is_active = 1 and type 'expense'; getIncomeCategories does the same
     * for 'income'.
     */
    fun getExpenseCategories(userId: Long): List<CategoryEntity> =
        queries.selectActiveCategoriesByType(userId, "expense").executeAsList().map { it.toEntity() }

    fun getIncomeCategories(userId: Long): List<CategoryEntity> =
        queries.selectActiveCategoriesByType(userId, "income").executeAsList().map { it.toEntity() }

    fun insertAndReturn(
        userId: Long,
        name: String,
        type: String,
        icon: String?,
        color: String?,
        sortOrder: Long,
        isActive: Long,
        isFixed: Long,
        fixedAmount: Long?,
        autoDay: Long?,
        requireConfirm: Long,
        createdAt: String,
        updatedAt: String,
        serverId: String?,
        syncStatus: String
    ): Long = database.transactionWithResult {
        queries.insertCategory(
            userId, name, type, icon, color, sortOrder, isActive, isFixed, fixedAmount, autoDay,
            requireConfirm, createdAt, updatedAt, serverId, syncStatus
        )
        // This read runs in the same transaction as the insert, so it is the new category's rowid.
        queries.lastInsertRowId().executeAsOne()
    }

    fun update(
        id: Long,
        name: String,
        type: String,
        icon: String?,
        color: String?,
        sortOrder: Long,
        isActive: Long,
        isFixed: Long,
        fixedAmount: Long?,
        autoDay: Long?,
        requireConfirm: Long,
        updatedAt: String,
        serverId: String?,
        syncStatus: String
    ) {
        // Overwrites every editable column, server id included, so callers must pass the current
        // values of fields they do not mean to change. created_at is never touched.
        queries.updateCategory(
            name, type, icon, color, sortOrder, isActive, isFixed, fixedAmount, autoDay, requireConfirm,
            updatedAt, serverId, syncStatus, id
        )
    }

    fun markSynced(id: Long, serverId: String) = queries.markCategorySynced(serverId, id)

    fun deleteById(id: Long) = queries.deleteCategory(id)

    private fun Categories.toEntity() = CategoryEntity(
        id, user_id, name, type, icon, color, sort_order, is_active, is_fixed, fixed_amount, auto_day,
        require_confirm, created_at, updated_at, server_id, sync_status
    )
}

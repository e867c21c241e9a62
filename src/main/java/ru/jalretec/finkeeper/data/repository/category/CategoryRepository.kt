/*
 * Manages the user's categories locally and keeps them in step with the server. Renames, deletes
 * and reorders all go through save, which writes the changed fields with a fresh timestamp and
 * PENDING status and queues an UPDATE; deleting only sets isActive to 0. syncWithServer pulls the
 * server list under pullLock. It links rows by server id or by a name not yet linked, inserts new
 * ones or overwrites rows that are not pending, and then deactivates synced rows the server no
 * longer lists. Fixed amounts are kept in hundredths and divided back when mapped to Category.
 */
package ru.jalretec.finkeeper.data.repository.category

import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.CategoryEntity
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.Category
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.BlankNameException
import ru.jalretec.finkeeper.data.repository.DuplicateNameException
import ru.jalretec.finkeeper.data.repository.ReservedNameException
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.mergeReorderedSubset
import ru.jalretec.finkeeper.data.repository.month.resultOf
import ru.jalretec.finkeeper.data.repository.shouldApplyRemoteServerSnapshot

class CategoryRepository(
    internal val categoryDao: CategoryDao,
    private val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
) : KoinComponent {
    internal val syncManager: SyncManager by inject()
    internal val currentUserId: Long get() = tokenStorage.getUserId()
    /**
     * Serialises pulls, so two overlapping syncWithServer calls cannot both find no row for the
     * same category and insert it twice.
     */
    private val pullLock = Mutex()

    /**
     * Delegates to createCategoryBody with no icon or color.
     */
    suspend fun createCategory(
        name: String,
        userId: Long,
        isFixed: Boolean = false,
        fixedAmount: Double? = null,
        autoDay: Int? = null,
        requireConfirm: Boolean = false,
        type: String = "expense",
    ): Result<Category> = createCategoryBody(name, userId, null, null, isFixed, fixedAmount, autoDay, requireConfirm, type)

    suspend fun getCategoriesByType(type: String, userId: Long): Result<List<Category>> = getCategoriesByTypeBody(type, userId)

    suspend fun getAllCategories(userId: Long): Result<List<Category>> = resultOf {
        // Deleted categories, with isActive 0, are left out.
        categoryDao.getAllByUser(userId).filter { it.isActive == 1L }.map { it.toModel() }
    }

    suspend fun renameCategory(id: Int, newName: String): Result<Unit> = resultOf {
        val name = newName.trim()
        if (name.isEmpty()) throw BlankNameException()
        // The reserved name is refused for any row; the check is exact and case-sensitive after
        // trimming.
        if (name == "Пополнение копилки") throw ReservedNameException(name)
        // An unknown id is a success with no change.
        val row = categoryDao.getById(id.toLong()) ?: return@resultOf
        // The comparison ignores case and covers every row of the user, inactive ones included, so
        // a deleted category's name stays taken. The row itself is excluded, so a change of case
        // only, such as food to Food, passes and is saved.
        if (categoryDao.getAllByUser(row.userId).any { it.id != row.id && it.name.equals(name, true) }) throw DuplicateNameException(name)
        if (name != row.name) save(row, name = name)
    }

    suspend fun deleteCategory(id: Int): Result<Unit> = resultOf {
        // This is a soft delete: the row stays with isActive 0 and is pushed as an UPDATE. An
        // unknown id is a no-op.
        categoryDao.getById(id.toLong())?.let { save(it, isActive = 0) }
    }

    suspend fun reorderCategories(orderedIds: List<Int>): Result<Unit> = resultOf {
        // Only the current user's active rows take part. Their ids and the requested ids go
        // through mergeReorderedSubset, and its result gives the new order.
        val rows = categoryDao.getAllByUser(currentUserId).filter { it.isActive == 1L }
        val order = mergeReorderedSubset(rows.map { it.id }, orderedIds.map { it.toLong() })
        val byId = rows.associateBy { it.id }
        order.forEachIndexed { index, id ->
            val row = byId[id]
            // Positions are 1-based, and only rows whose position changes are saved and queued.
            // With A, B, C at 1, 2, 3, moving C to the front rewrites all three rows, while
            // swapping B and C leaves A alone.
            if (row != null && row.sortOrder != index + 1L) save(row, sortOrder = index + 1L)
        }
    }

    suspend fun syncWithServer(userId: Long): Result<Unit> = pullLock.withLock { resultOf {
        val remote = apiClient.getCategories()
        for (r in remote) {
            val local = categoryDao.getByServerId(userId, r.id.toString())
                ?: categoryDao.getByName(userId, r.name)?.takeIf { it.serverId == null }
            val isActive = r.isActive.toLong()
            // Stored in hundredths: 12.34 becomes 1234.
            val fixedAmount = r.fixedAmount?.let { Math.round(it * 100) }
            if (local == null) {
                // A same-named row already linked to another server id blocks the insert, and the
                // remote category is skipped.
                if (categoryDao.getByName(userId, r.name) != null) continue
                val now = r.updatedAt ?: Instant.now().toString()
                categoryDao.insertAndReturn(
                    userId, r.name, r.type, null, null, r.sortOrder.toLong(), isActive, r.isFixed.toLong(), fixedAmount,
                    r.autoDay?.toLong(), r.requireConfirm.toLong(), now, now, r.id.toString(), SyncStatus.SYNCED.value
                )
            } else if (local.syncStatus != SyncStatus.PENDING.value && shouldApplyRemoteServerSnapshot(local.updatedAt, r.updatedAt)) {
                // Icon and color keep their local values. A missing remote timestamp keeps the
                // local one.
                categoryDao.update(
                    local.id, r.name, r.type, local.icon, local.color, r.sortOrder.toLong(), isActive, r.isFixed.toLong(),
                    fixedAmount, r.autoDay?.toLong(), r.requireConfirm.toLong(), r.updatedAt ?: local.updatedAt,
                    r.id.toString(), SyncStatus.SYNCED.value
                )
            }
        }
        // A synced row the server no longer lists was removed there.
        val remoteIds = remote.map { it.id.toString() }.toSet()
        // Status and updatedAt are left unchanged, so the deactivation is not queued back to the
        // server. Pending rows and rows already inactive are not touched.
        categoryDao.getAllByUser(userId)
            .filter { it.serverId != null && it.serverId !in remoteIds && it.isActive == 1L && it.syncStatus == SyncStatus.SYNCED.value }
            .forEach { categoryDao.update(it.id, it.name, it.type, it.icon, it.color, it.sortOrder, 0, it.isFixed, it.fixedAmount, it.autoDay, it.requireConfirm, it.updatedAt, it.serverId, it.syncStatus) }
    } }

    /**
     * Callers change the name, sort order or active flag; every other field is copied from row.
     */
    private fun save(row: CategoryEntity, name: String = row.name, sortOrder: Long = row.sortOrder, isActive: Long = row.isActive) {
        categoryDao.update(
            row.id, name, row.type, row.icon, row.color, sortOrder, isActive, row.isFixed, row.fixedAmount, row.autoDay,
            row.requireConfirm, Instant.now().toString(), row.serverId, SyncStatus.PENDING.value
        )
        // Queued under currentUserId, read from TokenStorage, not under row.userId.
        syncManager.enqueueSync(currentUserId, EntityType.CATEGORY.value, row.id, SyncOperation.UPDATE.value)
    }

    private fun CategoryEntity.toModel() = Category(
        id = id.toInt(), userId = userId.toInt(), name = name, sortOrder = sortOrder.toInt(), isActive = isActive.toInt(),
        isFixed = isFixed.toInt(), fixedAmount = fixedAmount?.let { it / 100.0 }, autoDay = autoDay?.toInt(),
        requireConfirm = requireConfirm.toInt(), type = type, updatedAt = updatedAt
    )
}

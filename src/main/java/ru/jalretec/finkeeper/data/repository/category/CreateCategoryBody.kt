/*
 * Adds a category for a user by its trimmed name, or returns the existing row with that name.
 * Blank and reserved names give error results. An inactive match is reactivated in place and moved
 * to the end of the sort order. An active match is returned as stored. Only a name with no match
 * inserts a new row. Each write marks the row PENDING and then queues a sync job through
 * syncManager: UPDATE for reactivation, INSERT for a new row.
 */
package ru.jalretec.finkeeper.data.repository.category

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.Category
import ru.jalretec.finkeeper.data.repository.BlankNameException
import ru.jalretec.finkeeper.data.repository.ReservedNameException
import ru.jalretec.finkeeper.data.repository.Result

/**
 * Создаёт категорию. Справочник общий — без фильтра по type.
 */
@OptIn(ExperimentalTime::class)
internal suspend fun CategoryRepository.createCategoryBody(
    rawName: String,
    userId: Long,
    icon: String?,
    color: String?,
    isFixed: Boolean = false,
    fixedAmount: Double? = null,
    autoDay: Int? = null,
    requireConfirm: Boolean = false,
    type: String
): Result<Category> {
    return try {
        // Trimming comes before every check, so "  Food " is searched, compared and stored as
        // "Food".
        val name = rawName.trim()
        if (name.isEmpty()) return Result.error(BlankNameException())

        // Зарезервированное имя
        if (name == "Пополнение копилки") {
            // The comparison is exact and case-sensitive on the trimmed name.
            return Result.error(ReservedNameException(name))
        }

        // Поиск по имени
        val existingLocal = categoryDao.getByName(userId, name)
        // Only a match with isActive 0 is rewritten here; an active match skips this block and is
        // returned unchanged below, ignoring the icon, color, fixed and type arguments.
        if (existingLocal != null && existingLocal.isActive == 0L) {
            // Реактивируем неактивную категорию
            val maxSortOrder = categoryDao.getMaxSortOrder(userId) ?: 0L
            // Name and type stay as stored; fixed fields are cleared unless isFixed, and amounts
            // are stored in hundredths: 12.34 becomes 1234.
            categoryDao.update(
                id = existingLocal.id,
                name = existingLocal.name,
                type = existingLocal.type,
                icon = icon ?: existingLocal.icon,
                color = color ?: existingLocal.color,
                sortOrder = maxSortOrder + 1,
                isActive = 1,
                isFixed = if (isFixed) 1 else 0,
                fixedAmount = if (isFixed && fixedAmount != null) Math.round(fixedAmount * 100) else null,
                autoDay = if (isFixed) autoDay?.toLong() else null,
                requireConfirm = if (isFixed && requireConfirm) 1L else 0L,
                updatedAt = Clock.System.now().toString(),
                serverId = existingLocal.serverId,
                syncStatus = SyncStatus.PENDING.value
            )
            // Queues an UPDATE for the same local id with reactivate = true; an already active
            // match queues nothing.
            syncManager.enqueueSync(currentUserId, EntityType.CATEGORY.value, existingLocal.id, SyncOperation.UPDATE.value, null, reactivate = true)
            println("[CATEGORY] createCategory: reactivated id=${existingLocal.id}, name='$name'")
        }

        // Reached after reactivation and for an active match; the row is re-read so a reactivated
        // category reports its new sort order, falling back to the earlier row if the read gives
        // null.
        if (existingLocal != null) {
            val updated = categoryDao.getById(existingLocal.id) ?: existingLocal
            return Result.success(
                Category(
                    id = updated.id.toInt(),
                    userId = updated.userId.toInt(),
                    name = updated.name,
                    sortOrder = updated.sortOrder.toInt(),
                    isActive = updated.isActive.toInt(),
                    isFixed = updated.isFixed.toInt(),
                    fixedAmount = updated.fixedAmount?.let { it / 100.0 },
                    autoDay = updated.autoDay?.toInt(),
                    requireConfirm = updated.requireConfirm.toInt()
                )
            )
        }

        // With a current maximum of 4 the new row gets 5; with no rows the elvis gives 0, so the
        // first gets 1.
        val maxSortOrder = categoryDao.getMaxSortOrder(userId) ?: 0L
        val nowStr = Clock.System.now().toString()
        // Unlike reactivation, fixedAmount, autoDay and requireConfirm are stored as passed even
        // when isFixed is false; fixedAmount 9.99 is stored as 999.
        val localId = categoryDao.insertAndReturn(
            userId = userId,
            name = name,
            type = type,  // сохраняем как есть
            icon = icon,
            color = color,
            sortOrder = maxSortOrder + 1,
            isActive = 1,
            isFixed = if (isFixed) 1 else 0,
            fixedAmount = if (fixedAmount != null) Math.round(fixedAmount * 100) else null,
            autoDay = autoDay?.toLong(),
            requireConfirm = if (requireConfirm) 1L else 0L,
            createdAt = nowStr,
            updatedAt = nowStr,
            serverId = null,
            syncStatus = SyncStatus.PENDING.value
        )

        // If the inserted row cannot be read back, !! throws and the outer catch returns
        // Result.error before any sync job is queued.
        val local = categoryDao.getById(localId)!!
        val category = Category(
            id = local.id.toInt(),
            userId = local.userId.toInt(),
            name = local.name,
            sortOrder = local.sortOrder.toInt(),
            isActive = local.isActive.toInt(),
            isFixed = local.isFixed.toInt(),
            fixedAmount = local.fixedAmount?.let { it / 100.0 },
            autoDay = local.autoDay?.toInt(),
            requireConfirm = local.requireConfirm.toInt()
        )
        syncManager.enqueueSync(currentUserId, EntityType.CATEGORY.value, localId, SyncOperation.INSERT.value, null)
        Result.success(category)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming an error Result; this
        // catch must stay before the general Exception catch.
        throw e
    } catch (e: Exception) {
        Result.error(e)
    }
}

/*
 * Creates an income source for a user, or returns an existing one with the same trimmed name. A
 * blank name is rejected with BlankNameException. An existing inactive source is reactivated,
 * moved to the end of the sort order, given the requested fixed-income settings, and queued as an
 * UPDATE. An existing active source is returned unchanged, ignoring the other arguments. Otherwise
 * a new row is inserted at the end of the order and queued as an INSERT; money is stored in
 * hundredths throughout.
 */
package ru.jalretec.finkeeper.data.repository.income

import java.util.concurrent.CancellationException
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.IncomeSource
import ru.jalretec.finkeeper.data.repository.BlankNameException
import ru.jalretec.finkeeper.data.repository.Result

internal suspend fun IncomeSourceRepository.createIncomeSourceResult(
    name: String,
    userId: Long,
    isFixed: Boolean,
    fixedAmount: Double?,
    autoDay: Int?,
    requireConfirm: Boolean,
): Result<IncomeSource> {
    return try {
        // The trimmed name is used for both the lookup and the insert, so "  Salary " and "Salary"
        // resolve to the same row.
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) {
            return Result.error(BlankNameException())
        }
        val existing = incomeSourceDao.getByName(userId, trimmedName)
        // A deactivated source with the same name is reactivated instead of inserting a duplicate.
        if (existing != null && existing.isActive == 0L) {
            // The stored name is kept as is. When isFixed is false, the fixed amount and auto day
            // are cleared and requireConfirm is forced to 0.
            incomeSourceDao.update(
                id = existing.id,
                name = existing.name,
                sortOrder = incomeSourceDao.getMaxSortOrder(userId) + 1,
                isActive = 1,
                isFixed = if (isFixed) 1 else 0,
                fixedAmount = if (isFixed) fixedAmount?.let { Math.round(it * 100) } else null,
                autoDay = if (isFixed) autoDay?.toLong() else null,
                requireConfirm = if (isFixed && requireConfirm) 1 else 0,
                serverId = existing.serverId,
                syncStatus = SyncStatus.PENDING.value,
            )
            // Reactivation is queued with hasFinancialImpact = true, while a fresh insert below
            // uses false.
            syncManager.enqueueSync(
                currentUserId, EntityType.INCOME_SOURCE.value, existing.id,
                SyncOperation.UPDATE.value, hasFinancialImpact = true
            )
            println("[INCOME-SOURCE] createIncomeSource: reactivated id=${existing.id}, name='$trimmedName'")
        }
        // This branch covers both a just-reactivated source and one that was already active.
        if (existing != null) {
            // The row is re-read to pick up the update; if the read returns null, the row fetched
            // before the update is returned instead.
            val source = incomeSourceDao.getById(existing.id) ?: existing
            return Result.success(
                IncomeSource(
                    id = source.id.toInt(),
                    userId = source.userId.toInt(),
                    name = source.name,
                    isActive = source.isActive.toInt(),
                    isFixed = source.isFixed.toInt(),
                    fixedAmount = source.fixedAmount?.toDouble()?.div(100.0),
                    autoDay = source.autoDay?.toInt(),
                    requireConfirm = source.requireConfirm.toInt(),
                )
            )
        }
        // A new source is placed after all existing ones for this user.
        val nextSortOrder = incomeSourceDao.getMaxSortOrder(userId) + 1
        val id = incomeSourceDao.insert(
            userId = userId,
            name = trimmedName,
            sortOrder = nextSortOrder,
            isActive = 1,
            isFixed = if (isFixed) 1 else 0,
            fixedAmount = fixedAmount?.let { Math.round(it * 100) },
            autoDay = autoDay?.toLong(),
            requireConfirm = if (requireConfirm) 1 else 0,
            localUpdatedAt = null,
            syncStatus = SyncStatus.PENDING.value,
        )
        // The inserted row is read back so the result carries the database id and the stored
        // values.
        val source = incomeSourceDao.getById(id)!!
        val localResult = IncomeSource(
            id = source.id.toInt(),
            userId = source.userId.toInt(),
            name = source.name,
            isActive = source.isActive.toInt(),
            isFixed = source.isFixed.toInt(),
            fixedAmount = source.fixedAmount?.toDouble()?.div(100.0),
            autoDay = source.autoDay?.toInt(),
            requireConfirm = source.requireConfirm.toInt(),
        )
        syncManager.enqueueSync(
            currentUserId, EntityType.INCOME_SOURCE.value, id, SyncOperation.INSERT.value,
            hasFinancialImpact = false
        )
        Result.success(localResult)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into an error result.
        throw e
    } catch (e: Exception) {
        Result.error(e)
    }
}

/*
 * Creates an expense in the local database first, queues it for upload, and returns it as a domain
 * model. The row is inserted with no server id and PENDING status, so the sync manager pushes it
 * later. The amount is stored as whole hundredths and divided back by 100 for the returned value.
 * Cancellation is rethrown; any other exception is logged and returned as an error result.
 */
package ru.jalretec.finkeeper.data.repository.expense

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.Expense
import ru.jalretec.finkeeper.data.repository.Result

internal suspend fun ExpenseRepository.createExpenseResult(
    userId: Long,
    monthId: Long,
    categoryId: Long,
    amount: Double,
    description: String?,
    date: String
): Result<Expense> {
    println("[EXPENSE] createExpense START: userId=$userId, monthId=$monthId, categoryId=$categoryId, amount=$amount")
    return try {
        // One timestamp is used for both createdAt and updatedAt, so a new row starts with them
        // equal.
        val now = Clock.System.now().toString()
        val localId = expenseDao.insertAndReturn(
            userId = userId,
            monthId = monthId,
            categoryId = categoryId,
            amount = Math.round(amount * 100),
            description = description,
            date = date,
            createdAt = now,
            updatedAt = now,
            serverId = null,
            syncStatus = SyncStatus.PENDING.value,
            isHidden = 0L
        )
        // Re-reading the row makes the result reflect what was stored; if it is missing, the !!
        // throws and the catch below turns that into an error result.
        val localExpense = expenseDao.getById(localId)!!
        // Queued only after the insert, because the queue entry refers to the new localId.
        syncManager.enqueueSync(
            userId, EntityType.EXPENSE.value, localId, SyncOperation.INSERT.value,
            hasFinancialImpact = false
        )
        Result.success(
            Expense(
                id = localExpense.id.toInt(),
                monthId = localExpense.monthId.toInt(),
                categoryId = localExpense.categoryId.toInt(),
                amount = localExpense.amount / 100.0,
                date = localExpense.date,
                description = localExpense.description,
                category = null
            )
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as a failed
        // create.
        throw e
    } catch (e: Exception) {
        println("[EXPENSE] createExpense ERROR: ${e.message}")
        e.printStackTrace()
        Result.error(e)
    }
}

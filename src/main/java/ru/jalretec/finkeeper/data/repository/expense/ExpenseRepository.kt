/*
 * Stores expenses locally in hundredths and reconciles one month of them with the server. Updates
 * and deletes change the local row first and then queue a matching SyncManager operation; a DELETE
 * carries the removed row's server id. syncWithServer needs the month and the expense categories
 * to be linked to server ids. It inserts unseen remote expenses as SYNCED, skipping any that look
 * like a local row still waiting to be pushed, and overwrites only rows without pending changes.
 */
package ru.jalretec.finkeeper.data.repository.expense

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.ExpenseDao
import ru.jalretec.finkeeper.data.local.dao.ExpenseEntity
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.nowIso
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.Expense
import ru.jalretec.finkeeper.data.model.UpdateExpenseRequest
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.month.deletePayload
import ru.jalretec.finkeeper.data.repository.month.resultOf
import ru.jalretec.finkeeper.data.repository.shouldApplyRemoteServerSnapshot

class ExpenseRepository(
    internal val expenseDao: ExpenseDao,
    private val monthDao: MonthDao,
    private val categoryDao: CategoryDao,
    private val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
) : KoinComponent {
    internal val syncManager: SyncManager by inject()
    internal val currentUserId: Long get() = tokenStorage.getUserId()

    /**
     * Delegates to createExpenseResult.
     */
    suspend fun createExpense(
        userId: Long,
        monthId: Long,
        categoryId: Long,
        amount: Double,
        description: String?,
        date: String
    ): Result<Expense> = createExpenseResult(userId, monthId, categoryId, amount, description, date)

    suspend fun getExpensesByMonth(monthLocalId: Long): Result<List<Expense>> = resultOf {
        // Rows with a nonzero isHidden are left out.
        expenseDao.getByMonth(monthLocalId).filter { it.isHidden == 0L }.map { it.toModel() }
    }

    suspend fun updateExpense(id: Int, request: UpdateExpenseRequest): Result<Unit> = resultOf {
        // A missing row becomes Result.Error through resultOf.
        val local = expenseDao.getById(id.toLong()) ?: throw NoSuchElementException("Расход не найден")
        // Only the amount and comment change; the category and date are kept. The amount is
        // rounded to hundredths, so 12.34 becomes 1234, and a blank comment is stored as null.
        expenseDao.update(
            local.id, local.categoryId, Math.round(request.amount * 100), request.comment?.takeIf { it.isNotBlank() },
            local.date, nowIso(), SyncStatus.PENDING.value
        )
        syncManager.enqueueSync(local.userId, EntityType.EXPENSE.value, local.id, SyncOperation.UPDATE.value)
    }

    suspend fun deleteExpense(id: Int): Result<Unit> = resultOf {
        val local = expenseDao.getById(id.toLong()) ?: return@resultOf
        // The row is removed at once. The queued DELETE carries its server id, which is null if
        // the row never reached the server.
        expenseDao.deleteById(local.id)
        syncManager.enqueueSync(
            local.userId, EntityType.EXPENSE.value, local.id, SyncOperation.DELETE.value, deletePayload(local.serverId)
        )
    }

    /** Pulls the month's expenses; pending local rows are left as they are. */
    suspend fun syncWithServer(userId: Long, monthLocalId: Long): Result<Unit> = resultOf {
        val serverMonthId = monthDao.getById(monthLocalId)?.serverId?.toIntOrNull() ?: return@resultOf
        val remoteList = apiClient.getExpenses(serverMonthId)
        // Read once before the loop, so rows inserted by this pull are not part of it.
        val unsent = expenseDao.getByMonth(monthLocalId).filter { it.serverId == null }
        for (remote in remoteList) {
            // Expenses in a category with no locally linked row are skipped.
            val categoryId = categoryDao.getByServerId(userId, remote.categoryId.toString())?.id ?: continue
            val local = expenseDao.getByServerId(userId, remote.id.toString())
            // Converted to hundredths so it can be compared with the stored amounts.
            val amount = Math.round(remote.amount * 100)
            val updatedAt = remote.updatedAt ?: nowIso()
            // Matching category, amount in hundredths and date count as the same expense. A local
            // 12.50 on the same day and in the same category as a remote 12.5 is not inserted
            // again.
            if (local == null) {
                // A row still being pushed has no server id yet; it is not pulled in a second time.
                if (unsent.any { it.categoryId == categoryId && it.amount == amount && it.date == remote.date }) continue
                expenseDao.insertAndReturn(
                    userId, monthLocalId, categoryId, amount, remote.description, remote.date, updatedAt, updatedAt,
                    remote.id.toString(), SyncStatus.SYNCED.value, 0L
                )
            } else if (local.syncStatus != SyncStatus.PENDING.value &&
                shouldApplyRemoteServerSnapshot(local.updatedAt, remote.updatedAt)
            ) {
                // The category, description and date are taken from the server as well. A PENDING
                // row, or one that shouldApplyRemoteServerSnapshot rejects, keeps its local
                // values.
                expenseDao.update(
                    local.id, categoryId, amount, remote.description, remote.date, updatedAt, SyncStatus.SYNCED.value
                )
            }
        }
    }

    /**
     * Divides the stored hundredths back: 1234 becomes 12.34.
     */
    private fun ExpenseEntity.toModel() = Expense(
        id = id.toInt(),
        monthId = monthId.toInt(),
        categoryId = categoryId.toInt(),
        amount = amount / 100.0,
        date = date,
        description = description,
        updatedAt = updatedAt
    )
}

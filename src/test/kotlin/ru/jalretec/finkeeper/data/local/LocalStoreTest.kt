/*
 * Checks that a file-backed database keeps categories, months, expenses and queued sync entries
 * after being reopened. It also checks that a category name cannot be added twice for the same
 * user.
 */
package ru.jalretec.finkeeper.data.local

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.ExpenseDao
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.SyncQueueDao
import ru.jalretec.finkeeper.data.local.database.DatabaseProvider

class LocalStoreTest {

    @TempDir
    lateinit var dir: File

    private val now = "2024-05-03T10:00:00Z"

    /**
     * Adds an expense category for user 7, timestamped with the fixed time.
     */
    private fun CategoryDao.add(name: String) =
        insertAndReturn(7, name, "expense", null, null, 1, 1, 0, null, null, 0, now, now, null, "pending")

    @Test
    fun rowsAreKeptAcrossRestartAndNamesStayUnique() {
        val first = DatabaseProvider.file(dir).database
        val categoryId = CategoryDao(first).add("Еда")
        val monthId = MonthDao(first).insertAndReturn(7, 2024, 5, null, "pending")
        val expenseId = ExpenseDao(first).insertAndReturn(7, monthId, categoryId, 250, "обед", "2024-05-03", now, now, null, "pending", 0)
        SyncQueueDao(first).insert(7, "expense", expenseId, "insert", null)
        // A second category with the same name for the same user must be rejected by the store.
        assertThrows(Exception::class.java) { CategoryDao(first).add("Еда") }

        // Opening a new provider on the same directory stands for an app restart; everything read
        // afterwards must come from the file.
        val again = DatabaseProvider.file(dir).database
        assertEquals(listOf("Еда"), CategoryDao(again).getExpenseCategories(7).map { it.name })
        val month = MonthDao(again).getByYearMonth(7, 2024, 5)!!
        val expense = ExpenseDao(again).getByMonth(month.id).single()
        assertEquals(listOf(categoryId, 250L, "обед"), listOf(expense.categoryId, expense.amount, expense.description))
        val queued = SyncQueueDao(again).getPending(7).single()
        assertEquals(listOf("expense", expenseId, "insert"), listOf(queued.entityType, queued.entityId, queued.operation))
        // The pending count must agree with the single queued row.
        assertEquals(1L, SyncQueueDao(again).countPending(7))
    }
}

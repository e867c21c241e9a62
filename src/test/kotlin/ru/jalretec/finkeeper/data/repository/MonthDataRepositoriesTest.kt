/*
 * Checks how fixed templates become planned items of a month through the repositories. Categories
 * and income sources with a fixed amount and day show up as planned items. Those that need no
 * confirmation are turned into a real expense exactly once, and confirming an income source
 * records an income. Rows are inserted straight through the DAOs for user 7, so amounts are in
 * hundredths: 60000 reads back as 600.0 and 10000000 as 100000.0.
 */
package ru.jalretec.finkeeper.data.repository

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.IncomeSourceDao
import ru.jalretec.finkeeper.data.repository.expense.ExpenseRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeRepository
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.data.repository.planned.PlannedRepository
import ru.jalretec.finkeeper.startTestKoin

class MonthDataRepositoriesTest {
    private val user = 7L
    private val env = startTestKoin(user)
    private val koin = env.koin

    @AfterEach
    fun stop() = env.close()

    /**
     * Inserts an expense category row through positional DAO arguments. The fixed flag is 1
     * exactly when an amount is given. Both timestamps are fixed, which decides which months count
     * as lying before the template existed.
     */
    private fun category(name: String, fixed: Long? = null, day: Long? = null, confirm: Long = 0) =
        koin.get<CategoryDao>().insertAndReturn(
            user, name, "expense", null, null, 1, 1, if (fixed != null) 1 else 0, fixed, day, confirm,
            "2024-01-01T00:00:00Z", "2024-01-01T00:00:00Z", null, "pending"
        )

    /**
     * Same for income sources, with the row left in pending sync status.
     */
    private fun source(name: String, fixed: Long? = null, day: Long? = null, confirm: Long = 0) =
        koin.get<IncomeSourceDao>().insert(user, name, 1, 1, if (fixed != null) 1 else 0, fixed, day, confirm, null, "pending")

    @Test
    fun duePlannedExpenseIsAutoAppliedAndConfirmedIncomeIsRecorded() = runBlocking {
        val month = koin.get<MonthRepository>().getOrCreateLocalMonth(user, 2024, 5).localId
        category("Аренда", fixed = 500000, day = 5, confirm = 1)
        val internet = category("Интернет", fixed = 60000, day = 1)
        val salary = source("Зарплата", fixed = 10000000, day = 10, confirm = 1)
        val planned = koin.get<PlannedRepository>()
        val expenses = koin.get<ExpenseRepository>()
        // Each call reloads the planned items keyed by name. Loading is what applies due
        // templates, so calling it changes data.
        suspend fun items() = planned.getPlannedItems(user, month).getOrNull()!!.associateBy { it.name }

        val byName = items()
        // Rent has confirm = 1, so it stays neither confirmed nor skipped. Internet has confirm =
        // 0 and day 1, so it already counts as confirmed.
        assertTrue(!byName.getValue("Аренда").isConfirmed && !byName.getValue("Аренда").isSkipped)
        assertTrue(byName.getValue("Интернет").isConfirmed)
        // A second load must not apply the template again: exactly one expense of 600.0 exists
        // afterwards.
        items()
        val applied = expenses.getExpensesByMonth(month).getOrNull()!!
        assertEquals(listOf(internet.toInt() to 600.0), applied.map { it.categoryId to it.amount })
        // The id of the created expense is the only one reported as auto-applied for the month.
        assertEquals(setOf(applied.single().id), planned.getAutoAppliedExpenseIds(month))
        // In a month before the templates' creation time the item stays unconfirmed, so auto-apply
        // does not reach back.
        val beforeTemplates = koin.get<MonthRepository>().getOrCreateLocalMonth(user, 2023, 12).localId
        assertTrue(!planned.getPlannedItems(user, beforeTemplates).getOrNull()!!.single { it.name == "Интернет" }.isConfirmed)

        // Confirming the salary source records one income of 100000.0, dated on its day 10 within
        // the month.
        assertTrue(planned.confirm(user, month, "income_source", salary.toInt()).isSuccess)
        assertTrue(items().getValue("Зарплата").isConfirmed)
        val income = koin.get<IncomeRepository>().getIncomesByMonth(month).getOrNull()!!.single()
        assertEquals(listOf(salary.toInt(), 100000.0, "2024-05-10"), listOf(income.incomeSourceId, income.amount, income.date))
    }
}

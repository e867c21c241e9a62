package ru.jalretec.finkeeper.data.repository

import java.util.prefs.Preferences
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.analytics.NoOpAnalyticsTracker
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.IncomeSourceDao
import ru.jalretec.finkeeper.data.local.database.DatabaseProvider
import ru.jalretec.finkeeper.data.model.UpdateExpenseRequest
import ru.jalretec.finkeeper.data.network.NetworkMonitor
import ru.jalretec.finkeeper.data.remote.SecureTokenStorage
import ru.jalretec.finkeeper.data.remote.SocialAuthLauncher
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.budget.BudgetRepository
import ru.jalretec.finkeeper.data.repository.expense.ExpenseRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeRepository
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.data.repository.planned.PlannedRepository
import ru.jalretec.finkeeper.di.appModule

class MonthDataRepositoriesTest {
    private val user = 7L
    private val prefs = Preferences.userRoot().node("ru/jalretec/finkeeper-test/monthdata")
    private lateinit var koin: Koin

    @BeforeEach
    fun start() {
        koin = startKoin {
            modules(appModule, module {
                single { DatabaseProvider.inMemory() }
                single<SecureTokenStorage> {
                    object : SecureTokenStorage {
                        override var accessToken: String? = null
                        override var refreshToken: String? = null
                        override fun clear() {}
                    }
                }
                single { TokenStorage(get(), prefs).apply { setServerUrl("http://127.0.0.1:1"); setUserId(user) } }
                single { NetworkMonitor() }
                single<SocialAuthLauncher> {
                    object : SocialAuthLauncher {
                        override val clientType = "desktop"
                        override fun open(url: String) = false
                    }
                }
                single<AnalyticsTracker> { NoOpAnalyticsTracker }
            })
        }.koin
    }

    @AfterEach
    fun stop() {
        stopKoin()
        prefs.removeNode()
    }

    private fun category(name: String, fixed: Long? = null, day: Long? = null, confirm: Long = 0) =
        koin.get<CategoryDao>().insertAndReturn(
            user, name, "expense", null, null, 1, 1, if (fixed != null) 1 else 0, fixed, day, confirm,
            "2024-01-01T00:00:00Z", "2024-01-01T00:00:00Z", null, "pending"
        )

    private fun source(name: String, fixed: Long? = null, day: Long? = null, confirm: Long = 0) =
        koin.get<IncomeSourceDao>().insert(user, name, 1, 1, if (fixed != null) 1 else 0, fixed, day, confirm, null, "pending")

    @Test
    fun expensesIncomesAndBudgetsAreKeptPerMonth() = runBlocking {
        val months = koin.get<MonthRepository>()
        val month = months.getOrCreateLocalMonth(user, 2024, 5).localId
        assertEquals(month, months.getOrCreateLocalMonth(user, 2024, 5).localId)
        val other = months.getOrCreateLocalMonth(user, 2024, 6).localId
        val food = category("Еда")
        val expenses = koin.get<ExpenseRepository>()
        val lunch = expenses.createExpense(user, month, food, 250.0, "обед", "2024-05-03").getOrNull()!!
        val taxi = expenses.createExpense(user, month, food, 100.0, null, "2024-05-04").getOrNull()!!
        expenses.createExpense(user, other, food, 50.0, null, "2024-06-01")
        assertTrue(expenses.updateExpense(lunch.id, UpdateExpenseRequest(300.0, "ужин")).isSuccess)
        assertTrue(expenses.deleteExpense(taxi.id).isSuccess)
        val listed = expenses.getExpensesByMonth(month).getOrNull()!!
        assertEquals(listOf(Triple(lunch.id, 300.0, "ужин")), listed.map { Triple(it.id, it.amount, it.description) })

        val salary = source("Зарплата")
        val incomes = koin.get<IncomeRepository>()
        val income = incomes.createIncome(user, month, salary, 1000.0, null, "2024-05-10").getOrNull()!!
        incomes.updateIncome(income.id, 1200.0, "аванс")
        assertEquals(listOf(1200.0 to "аванс"), incomes.getIncomesByMonth(month).getOrNull()!!.map { it.amount to it.description })
        incomes.deleteIncome(income.id)
        assertEquals(0, incomes.getIncomesByMonth(month).getOrNull()!!.size)

        val budgets = koin.get<BudgetRepository>()
        budgets.setBudget(user, month, food, 1000.0)
        budgets.setBudget(user, month, food, 2000.0)
        assertEquals(listOf(food.toInt() to 2000.0), budgets.getBudgets(month).getOrNull()!!.map { it.categoryId to it.limitAmount })
    }

    @Test
    fun plannedItemsAreConfirmedSkippedOverriddenAndAutoApplied() = runBlocking {
        val month = koin.get<MonthRepository>().getOrCreateLocalMonth(user, 2024, 5).localId
        val rent = category("Аренда", fixed = 500000, day = 5, confirm = 1)
        val internet = category("Интернет", fixed = 60000, day = 1)
        val salary = source("Зарплата", fixed = 10000000, day = 10, confirm = 1)
        val planned = koin.get<PlannedRepository>()
        val expenses = koin.get<ExpenseRepository>()
        suspend fun items() = planned.getPlannedItems(user, month).getOrNull()!!.associateBy { it.name }

        var byName = items()
        assertTrue(!byName.getValue("Аренда").isConfirmed && !byName.getValue("Аренда").isSkipped)
        assertTrue(byName.getValue("Интернет").isConfirmed)
        items()
        val applied = expenses.getExpensesByMonth(month).getOrNull()!!
        assertEquals(listOf(internet.toInt() to 600.0), applied.map { it.categoryId to it.amount })
        assertEquals(setOf(applied.single().id), planned.getAutoAppliedExpenseIds(month))

        assertTrue(planned.confirm(user, month, "category", rent.toInt()).isSuccess)
        assertTrue(items().getValue("Аренда").isConfirmed)
        val rentExpense = expenses.getExpensesByMonth(month).getOrNull()!!.single { it.categoryId == rent.toInt() }
        assertEquals(5000.0 to "2024-05-05", rentExpense.amount to rentExpense.date)

        planned.override(user, month, "income_source", salary.toInt(), 95000.0, 12)
        byName = items()
        assertEquals(listOf(95000.0, 12, true), byName.getValue("Зарплата").let { listOf(it.amount, it.day, it.isOverridden) })
        planned.skip(user, month, "income_source", salary.toInt())
        assertTrue(items().getValue("Зарплата").isSkipped)
        planned.reset(user, month, "income_source", salary.toInt())
        val reset = items().getValue("Зарплата")
        assertEquals(listOf(100000.0, 10, false, false), listOf(reset.amount, reset.day, reset.isSkipped, reset.isOverridden))
    }
}

/*
 * Checks the figures DashboardViewModel builds from local repositories for user 6: the month
 * summary, cumulative balance, six-month trend, expense breakdown with percentages, and what
 * changes on switching months. Data is set relative to the current month, with one income in the
 * previous month, so the result does not depend on the calendar. loadData and changeMonth return
 * Jobs that are joined before state is read.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.data.model.MonthSummary
import ru.jalretec.finkeeper.data.model.TrendItem
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.data.repository.expense.ExpenseRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeSourceRepository
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsGoalRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsTransactionRepository
import ru.jalretec.finkeeper.startTestKoin

class DashboardViewModelTest {
    private val user = 6L
    private val env = startTestKoin(user)
    private val koin = env.koin

    @AfterEach
    fun stop() = env.close()

    @Test
    fun localFiguresBreakdownAndMonthSwitch() = runBlocking {
        val now = YearMonth.now()
        val prev = now.minusMonths(1)
        val months = koin.get<MonthRepository>()
        val month = months.getOrCreateLocalMonth(user, now.year, now.monthValue).localId
        val prevMonth = months.getOrCreateLocalMonth(user, prev.year, prev.monthValue).localId
        val categories = koin.get<CategoryRepository>()
        val food = categories.createCategory("Еда", user).getOrNull()!!.id.toLong()
        val metro = categories.createCategory("Транспорт", user).getOrNull()!!.id.toLong()
        // Fixed rent of 500.0 and a fixed advance of 200.0 are planned but not recorded, so they
        // enter only the planned figures.
        categories.createCategory("Аренда", user, true, 500.0, 5, true)
        val sources = koin.get<IncomeSourceRepository>()
        val salary = sources.createIncomeSource("Зарплата", user).getOrNull()!!.id.toLong()
        sources.createIncomeSource("Аванс", user, true, 200.0, 20, true)
        val date = "$now-15"
        val expenses = koin.get<ExpenseRepository>()
        expenses.createExpense(user, month, food, 300.0, null, date)
        expenses.createExpense(user, month, metro, 100.0, "метро", date)
        val incomes = koin.get<IncomeRepository>()
        incomes.createIncome(user, month, salary, 1000.0, null, date)
        incomes.createIncome(user, prevMonth, salary, 50.0, null, "$prev-10")
        val goal = koin.get<SavingsGoalRepository>().createGoal(user, "Отпуск", 5000.0).getOrNull()!!.id
        koin.get<SavingsTransactionRepository>().addTransaction(user, goal, 200.0, "deposit", month, date)

        val vm = koin.get<DashboardViewModel>()
        vm.loadData(false).join()
        var state = vm.state.value
        // The figures trace as follows: income 1000; expenses 300 + 100 = 400; savings 200; 1000 -
        // 400 - 200 = 400; planned 500 and 200; 400 + 500 = 900; 400 + 200 - 500 = 100.
        assertEquals(MonthSummary(1000.0, 400.0, 200.0, 400.0, 500.0, 200.0, 900.0, 100.0), state.summary)
        // 50 from the previous month plus 400 from this one gives 450.
        assertEquals(450.0, state.cumulativeBalance)
        // The trend ends at the selected month. The previous month shows 50 income, 0 expense and
        // 50 balance.
        assertEquals(6, state.trend.size)
        assertEquals(
            listOf(TrendItem(prev.year, prev.monthValue, 50.0, 0.0, 50.0), TrendItem(now.year, now.monthValue, 1000.0, 400.0, 400.0)),
            state.trend.takeLast(2),
        )
        // The savings deposit is its own breakdown row, and rows are sorted by amount, largest
        // first. Shares are of 600: 300/600 = 50%, 200/600 = 33.3%, 100/600 = 16.7%.
        assertEquals(listOf("Еда", "Пополнение копилки", "Транспорт"), state.expenseBreakdown.map { it.name })
        assertEquals(listOf(300.0, 200.0, 100.0), state.expenseBreakdown.map { it.amount })
        listOf(50.0, 100.0 / 3, 50.0 / 3).zip(state.expenseBreakdown).forEach { (p, e) -> assertEquals(p, e.percentage, 1e-9) }

        // One month ahead is empty, so only the templates count: 0 + 500 = 500 and 0 + 200 - 500 =
        // -300. The cumulative balance stays 450.
        vm.changeMonth(1).join()
        state = vm.state.value
        assertEquals(now.plusMonths(1), YearMonth.of(state.year, state.month))
        assertEquals(MonthSummary(0.0, 0.0, 0.0, 0.0, 500.0, 200.0, 500.0, -300.0), state.summary)
        assertEquals(450.0, state.cumulativeBalance)
        assertEquals(emptyList<ExpenseCategoryBreakdown>(), state.expenseBreakdown)

        // -2 from there lands on the previous month, where the cumulative balance includes only
        // its own 50.
        vm.changeMonth(-2).join()
        state = vm.state.value
        assertEquals(prev, YearMonth.of(state.year, state.month))
        assertEquals(50.0, state.summary.income)
        assertEquals(50.0, state.cumulativeBalance)
    }
}

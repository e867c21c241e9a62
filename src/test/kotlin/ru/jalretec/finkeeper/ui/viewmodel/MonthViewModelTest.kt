/*
 * Checks MonthViewModel for user 3. It covers adding, editing and deleting expenses and incomes
 * from text input, per-category budgets, grouping and totals, and group reordering saved to the
 * categories. It also covers the planned-item actions confirm, skip, override and reset. Amounts
 * arrive as strings, with either a dot or a comma as decimal separator. A fresh view model from
 * Koin re-reads stored data, which is how persistence is checked.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeSourceRepository
import ru.jalretec.finkeeper.startTestKoin

class MonthViewModelTest {
    private val user = 3L
    private val env = startTestKoin(user)
    private val koin = env.koin

    @AfterEach
    fun stop() = env.close()

    private suspend fun newViewModel() = koin.get<MonthViewModel>().also { vm -> vm.state.first { !it.isLoading } }

    /**
     * Creates a category with day 5 that requires confirmation; it becomes a fixed planned item
     * only when an amount is given.
     */
    private suspend fun category(name: String, fixed: Double? = null) =
        koin.get<CategoryRepository>().createCategory(name, user, fixed != null, fixed, 5, true).getOrNull()!!.id

    /**
     * Reduces each group to its name, total and over-limit flag.
     */
    private fun MonthViewModel.groups() = state.value.groupedExpenses.map { g -> Triple(g.categoryName, g.total, g.isOverLimit) }

    @Test
    fun expensesIncomesBudgetsEditDeleteAndReorder() = runBlocking {
        val food = category("Еда")
        val metro = category("Транспорт")
        val salary = koin.get<IncomeSourceRepository>().createIncomeSource("Зарплата", user).getOrNull()!!.id
        val vm = newViewModel()
        vm.addExpense(food, "100", "хлеб").join()
        vm.addExpense(food, "250", "").join()
        vm.addExpense(metro, "70", "метро").join()
        vm.addIncome(salary, "1000", "").join()
        // The comma decimal "500,0" is read as 500.0.
        vm.addIncome(salary, "500,0", "премия").join()
        vm.setBudget(food, "1000").join()
        // A second budget for the same category replaces the first. The limit is 300, so food at
        // 100 + 250 = 350 is over it, while transport at 70 stays under 100.
        vm.setBudget(food, "300").join()
        vm.setBudget(metro, "100").join()
        assertEquals(listOf(Triple("Еда", 350.0, true), Triple("Транспорт", 70.0, false)), vm.groups())
        // Later additions come first, both within a group and among incomes (500 before 1000).
        assertEquals(listOf(250.0, 100.0), vm.state.value.groupedExpenses[0].items.map { it.amount })
        assertEquals(listOf(300.0, 100.0), vm.state.value.groupedExpenses.map { it.limit })
        assertEquals(listOf(500.0, 1000.0), vm.state.value.incomes.map { it.amount })
        assertEquals(setOf("Зарплата"), vm.state.value.incomes.map { it.sourceName }.toSet())
        // 100 + 250 + 70 = 420 and 1000 + 500 = 1500.
        assertEquals(420.0 to 1500.0, vm.state.value.totalExpenses to vm.state.value.totalIncome)

        // Blank and non-numeric amounts set the same error and add nothing.
        vm.addExpense(food, " ", "").join()
        assertEquals("Введите сумму", vm.state.value.error)
        vm.addExpense(food, "abc", "").join()
        assertEquals("Введите сумму", vm.state.value.error)
        assertEquals(420.0, vm.state.value.totalExpenses)

        // With newest first, last() is the earliest item, the 100.0 expense.
        val bread = vm.state.value.groupedExpenses[0].items.last()
        vm.updateExpense(bread.id, "200", "батон").join()
        vm.deleteExpense(vm.state.value.groupedExpenses[1].items.single().id).join()
        vm.updateIncome(vm.state.value.incomes[0].id, "600", "").join()
        vm.deleteIncome(vm.state.value.incomes[1].id).join()

        // Bread is now 200, the only transport expense is gone, the 500 income became 600 and the
        // 1000 one is deleted. Food is 200 + 250 = 450, still over 300.
        val again = newViewModel()
        assertEquals(listOf(Triple("Еда", 450.0, true), Triple("Транспорт", 0.0, false)), again.groups())
        assertEquals("батон", again.state.value.groupedExpenses[0].items.first { it.id == bread.id }.description)
        assertEquals(listOf(600.0), again.state.value.incomes.map { it.amount })

        // The reversed group order is saved on the categories themselves, so both the repository
        // and a new view model return it.
        again.onReorderExpenseGroups(again.state.value.groupedExpenses.reversed()).join()
        assertEquals(listOf("Транспорт", "Еда"), koin.get<CategoryRepository>().getAllCategories(user).getOrNull()!!.map { it.name })
        assertEquals(listOf("Транспорт", "Еда"), newViewModel().groups().map { it.first })

        again.addExpense(metro, "12,5", "").join()
        again.addIncome(salary, "0,5", "").join()
        // 450 + 12.5 = 462.5 and 600 + 0.5 = 600.5.
        assertEquals(462.5 to 600.5, again.state.value.totalExpenses to again.state.value.totalIncome)
    }

    @Test
    fun plannedItemConfirmSkipOverrideReset() = runBlocking {
        // Fixed rent of 30000.0 on day 5, with confirmation required, yields a single planned
        // item.
        category("Аренда", fixed = 30000.0)
        val vm = newViewModel()
        val item = vm.state.value.plannedItems.single()
        assertEquals(listOf(30000.0, 5), listOf(item.amount, item.day))
        assertTrue(item.requireConfirm && !item.isConfirmed && !item.isSkipped)

        // Override changes amount and day and sets isOverridden. Reset restores the template
        // values and clears both skip and override. None of these creates an expense, so the total
        // stays 0.
        vm.overridePlanned(item, "32000", "10").join()
        vm.state.value.plannedItems.single().let { assertEquals(listOf(32000.0, 10, true), listOf(it.amount, it.day, it.isOverridden)) }
        vm.skipPlanned(item).join()
        assertTrue(vm.state.value.plannedItems.single().isSkipped)
        vm.resetPlanned(item).join()
        vm.state.value.plannedItems.single().let {
            assertEquals(listOf(30000.0, 5, false, false), listOf(it.amount, it.day, it.isSkipped, it.isOverridden))
        }
        assertEquals(0.0, vm.state.value.totalExpenses)

        // Confirming records an expense for the template amount and lists it as auto-applied.
        vm.confirmPlanned(item).join()
        assertTrue(vm.state.value.plannedItems.single().isConfirmed)
        val rent = vm.state.value.groupedExpenses.single()
        assertEquals(30000.0, rent.total)
        assertEquals(setOf(rent.items.single().id), vm.state.value.autoAppliedExpenseIds)
    }
}

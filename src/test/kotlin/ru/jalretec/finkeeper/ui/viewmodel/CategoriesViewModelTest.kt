/*
 * Checks CategoriesViewModel for user 1. It covers adding, renaming, deleting and re-adding
 * expense categories, reordering, name validation, and the fixed-amount fields of income sources
 * and categories. Each action returns a Job that the test joins, after which state holds the
 * reloaded lists. A second view model from Koin reads what was persisted, which is how saved order
 * is checked.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeSourceRepository
import ru.jalretec.finkeeper.startTestKoin

class CategoriesViewModelTest {
    private val env = startTestKoin(1)
    private val koin = env.koin

    @AfterEach
    fun stop() = env.close()

    /**
     * Suspends until the first state without isLoading, so the lists are filled.
     */
    private suspend fun newViewModel() =
        koin.get<CategoriesViewModel>().also { vm -> vm.state.first { !it.isLoading } }

    private fun CategoriesViewModel.names() = state.value.categories.map { it.name }

    @Test
    fun addRenameDeleteReactivateReorderAndRefuse() = runBlocking {
        val vm = newViewModel()
        vm.addCategory("Еда", false, null, null, false).join()
        vm.addCategory("Транспорт", false, null, null, false).join()
        vm.addIncomeSource("Зарплата", true, 50000.0, 5, true).join()
        val source = vm.state.value.incomeSources.single()
        // isFixed and requireConfirm come back as 1 for true; the amount and day come back as
        // given.
        assertEquals(listOf(1, 50000.0, 5, 1), listOf(source.isFixed, source.fixedAmount, source.autoDay, source.requireConfirm))

        val food = vm.state.value.categories.first()
        vm.renameCategory(vm.state.value.categories[1].id, "Такси").join()
        assertEquals(listOf("Еда", "Такси"), vm.names())

        vm.deleteCategory(food.id).join()
        assertEquals(listOf("Такси"), vm.names())
        // Re-adding a deleted name reactivates the old row: it keeps the same id, is placed last,
        // and the DAO still holds a single row of that name.
        vm.addCategory("Еда", false, null, null, false).join()
        assertEquals(listOf("Такси", "Еда"), vm.names())
        assertEquals(food.id, vm.state.value.categories[1].id)
        assertEquals(1, koin.get<CategoryDao>().getAllByUser(1).count { it.name == "Еда" })

        // Moves are kept in memory while reorder mode is on. Leaving the mode returns the save
        // Job, non-null here, and a fresh view model sees the new order.
        vm.toggleReorderMode()
        vm.moveCategory(1, 0)
        vm.toggleReorderMode()!!.join()
        assertEquals(listOf("Еда", "Такси"), newViewModel().names())

        // Blank, taken and reserved names are refused with an error and leave the list unchanged;
        // renaming onto a taken name is refused the same way.
        vm.addCategory("  ", false, null, null, false).join()
        assertEquals("Название не может быть пустым", vm.state.value.error)
        vm.addCategory("Такси", false, null, null, false).join()
        assertEquals("Название «Такси» уже занято", vm.state.value.error)
        vm.renameCategory(food.id, "Такси").join()
        assertEquals("Название «Такси» уже занято", vm.state.value.error)
        vm.addCategory("Пополнение копилки", false, null, null, false).join()
        assertEquals("Название «Пополнение копилки» зарезервировано", vm.state.value.error)
        assertEquals(listOf("Еда", "Такси"), vm.names())

        vm.renameIncomeSource(source.id, "Премия").join()
        assertEquals("Премия", vm.state.value.incomeSources.single().name)
        vm.deleteIncomeSource(source.id).join()
        assertEquals(emptyList<Any>(), vm.state.value.incomeSources)
        // 0.29 * 100 is 28.999999999999996 as a double, so any conversion to hundredths must round
        // rather than truncate for this to come back as 0.29.
        vm.addIncomeSource("Премия", true, 0.29, 5, false).join()
        assertEquals(0.29, vm.state.value.incomeSources.single().fixedAmount)

        // The repository takes the user id second and the flags as booleans, yet returns them as
        // ints, 1 for true.
        val tips = koin.get<IncomeSourceRepository>().createIncomeSource("Чаевые", 1, true, 0.29, 3, true).getOrNull()!!
        assertEquals(listOf(1, 0.29, 3, 1), listOf(tips.isFixed, tips.fixedAmount, tips.autoDay, tips.requireConfirm))
        val rent = koin.get<CategoryRepository>().createCategory("Аренда", 1, true, 0.29, 3, true).getOrNull()!!
        assertEquals(listOf(1, 0.29, 3, 1), listOf(rent.isFixed, rent.fixedAmount, rent.autoDay, rent.requireConfirm))
    }
}

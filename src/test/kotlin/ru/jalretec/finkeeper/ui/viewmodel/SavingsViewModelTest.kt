/*
 * Checks SavingsViewModel for user 4: creating goals, deposits and withdrawals with progress and
 * achievement, refusal to overdraw, the month's savings total, and refusal to delete a goal that
 * still holds money.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsTransactionRepository
import ru.jalretec.finkeeper.startTestKoin

class SavingsViewModelTest {
    private val user = 4L
    private val env = startTestKoin(user)
    private val koin = env.koin

    @AfterEach
    fun stop() = env.close()

    private fun SavingsViewModel.goal(name: String) = state.value.goals.single { it.name == name }

    @Test
    fun createDepositWithdrawAndDelete() = runBlocking {
        val vm = koin.get<SavingsViewModel>().also { vm -> vm.state.first { !it.isLoading } }
        vm.createGoal("Отпуск", "1000").join()
        vm.createGoal("Машина", "5000").join()
        assertEquals(listOf("Отпуск", "Машина"), vm.state.value.goals.map { it.name })

        val trip = vm.goal("Отпуск").id
        vm.deposit(trip, "800").join()
        vm.withdraw(trip, "300").join()
        // 800 - 300 = 500 of a 1000 target gives progress 0.5; isAchieved is an int flag.
        assertEquals(500.0, vm.goal("Отпуск").currentAmount)
        assertEquals(0.5f, vm.goal("Отпуск").progress)
        assertEquals(0, vm.goal("Отпуск").isAchieved)
        // 600 exceeds the 500 held, so the withdrawal is refused and the balance stays.
        vm.withdraw(trip, "600").join()
        assertEquals("Недостаточно средств в копилке", vm.state.value.error)
        // 500 + 500 reaches the 1000 target.
        vm.deposit(trip, "500").join()
        assertEquals(1, vm.goal("Отпуск").isAchieved)

        val today = LocalDate.now()
        val month = koin.get<MonthRepository>().getOrCreateLocalMonth(user, today.year, today.monthValue)
        // 800 + 500 deposits minus the 300 withdrawal gives 1000; the transactions are dated
        // today, so the current month is the one counted.
        assertEquals(1000.0, koin.get<SavingsTransactionRepository>().getMonthSavings(month.localId))

        // A goal holding money cannot be deleted; the empty one can.
        vm.deleteGoal(trip).join()
        assertEquals("Нельзя удалить копилку, в которой есть деньги", vm.state.value.error)
        vm.deleteGoal(vm.goal("Машина").id).join()
        assertEquals(listOf("Отпуск"), vm.state.value.goals.map { it.name })
    }
}

/*
 * Syncs budgets with the server for the current user and for the month whose local id is in the
 * shared reference.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import kotlin.jvm.internal.Ref
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.month.MonthData

internal class BudgetSyncStep(
    private val viewModel: MonthViewModel,
    private val monthData: Ref.ObjectRef<MonthData?>
) {
    suspend operator fun invoke(): Result<Unit> {
        // The month is read when the step runs, so the reference must be filled before this call
        // or it throws.
        return viewModel.budgetRepository.syncWithServer(
            viewModel.getCurrentUserId(),
            monthData.element!!.localId
        )
    }
}

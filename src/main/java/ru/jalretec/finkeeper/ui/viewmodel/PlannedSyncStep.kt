/*
 * Syncs the planned repository with the server for the current user and the referenced month.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import kotlin.jvm.internal.Ref
import ru.jalretec.finkeeper.data.repository.month.MonthData

internal class PlannedSyncStep(
    private val viewModel: MonthViewModel,
    private val monthData: Ref.ObjectRef<MonthData?>
) {
    suspend operator fun invoke() {
        // Any value returned here is dropped, and invoke returns Unit rather than a Result.
        viewModel.plannedRepository.syncWithServer(
            viewModel.getCurrentUserId(),
            monthData.element!!.localId
        )
    }
}

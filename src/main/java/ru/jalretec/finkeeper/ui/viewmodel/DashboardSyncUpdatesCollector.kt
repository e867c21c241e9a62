package ru.jalretec.finkeeper.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Перезагружает данные дашборда при обновлениях синхронизации; во время активной загрузки откладывает перезагрузку. */
internal class DashboardSyncUpdatesCollector(
    private val viewModel: DashboardViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // A sync update arriving mid-load only sets pendingReload, so two loads never run at once.
        if (viewModel.loadJob?.isActive == true) {
            viewModel.pendingReload = true
        } else {
            // Starts a new load with false, because no load job is active.
            viewModel.loadData(false)
        }
    }
}

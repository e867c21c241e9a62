package ru.jalretec.finkeeper.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Коллектор обновлений синхронизации.
 *
 * При пришедшем обновлении перезагружает данные через loadData,
 * если ни категории, ни источники дохода не находятся в режиме переупорядочивания.
 */
internal class SyncUpdatesCollector(
    private val viewModel: CategoriesViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Updates that arrive while either reorder mode is on are dropped, not queued, so no
        // reload runs for them later.
        if (!viewModel._state.value.isReorderMode &&
            !viewModel._state.value.isIncomeSourceReorderMode
        ) {
            viewModel.loadData(false, false)
        }
    }
}

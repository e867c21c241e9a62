/*
 * Runs the dashboard's load sequence for one year and month inside a ServerPhase, writing each
 * result into caller-owned Ref holders instead of returning values. Local preparation, sync and
 * month creation run first, then the local month is read; server refreshes, summary and trend
 * follow only for linked months; the cumulative balance is fetched last.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import kotlin.jvm.internal.Ref
import ru.jalretec.finkeeper.data.model.MonthSummary
import ru.jalretec.finkeeper.data.model.TrendItem
import ru.jalretec.finkeeper.data.network.ServerPhase
import ru.jalretec.finkeeper.data.repository.month.MonthData
import ru.jalretec.finkeeper.util.RetryConfig
import ru.jalretec.finkeeper.util.withRetry

internal suspend inline fun ServerPhase.runLoadPhase(
    viewModel: DashboardViewModel,
    ensured: Ref.BooleanRef,
    monthData: Ref.ObjectRef<MonthData>,
    summary: Ref.ObjectRef<MonthSummary>,
    trend: Ref.ObjectRef<List<TrendItem>>,
    serverCumulative: Ref.ObjectRef<DashboardViewModel.CumulativeSnapshot>,
    year: Int,
    month: Int
) {
    stepResult { viewModel.prepareLoad() }
    stepResult { viewModel.syncPendingChanges() }
    // A null step result is stored as false.
    ensured.element = step { viewModel.ensureMonthExists() } ?: false
    monthData.element = viewModel.loadLocalMonth(year, month)

    // Server-side month steps run only when the month is linked to a server id.
    val serverMonthId = monthData.element.serverId
    if (serverMonthId != null) {
        stepResult { viewModel.refreshMonth(monthData) }
        stepResult { viewModel.refreshMonthDetails(monthData) }
        optionalStep { viewModel.refreshMonthExtras(monthData) }
        // serverMonthId was captured before the refresh calls, which receive the monthData holder
        // and may replace its element.
        summary.element = step { viewModel.loadMonthSummary(serverMonthId) }
        // A null step result leaves an empty trend.
        trend.element = step { withRetry(RetryConfig(2)) { viewModel.loadTrend() } } ?: emptyList()
    }
    // Runs for unlinked months too, and depends on monthData being loaded above for its local id.
    serverCumulative.element = step {
        val localBase = viewModel.localMonthBalance(monthData.element.localId)
        val response = withRetry(RetryConfig(2)) {
            viewModel.apiClient.getCumulativeBalance(year, month)
        }
        DashboardViewModel.CumulativeSnapshot(
            response.cumulativeBalance,
            localBase
        )
    }
}

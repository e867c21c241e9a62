/*
 * Runs the month summary request inside withRetry with RetryConfig(2) and returns whatever summary
 * that block yields.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.MonthSummary
import ru.jalretec.finkeeper.util.RetryConfig
import ru.jalretec.finkeeper.util.withRetry

internal suspend fun DashboardViewModel.fetchMonthSummaryWithRetry(serverMonthId: Int): MonthSummary {
    return withRetry(RetryConfig(2)) {
        fetchMonthSummary(serverMonthId)
    }
}

/*
 * Loads a month summary from the API client using the server-side month id.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.MonthSummary

internal suspend fun DashboardViewModel.fetchMonthSummary(serverMonthId: Int): MonthSummary =
    apiClient.getMonthSummary(serverMonthId)

/*
 * Loads the list of trend items from the API client.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.TrendItem

internal suspend fun DashboardViewModel.fetchTrend(): List<TrendItem> =
    apiClient.getTrend()

/*
 * Passes the month's local id to the month repository's ensureOnServerChecked and returns its
 * Boolean.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.repository.month.MonthData

internal suspend fun DashboardViewModel.ensureMonthOnServer(monthData: MonthData): Boolean =
    monthRepository.ensureOnServerChecked(monthData.localId)

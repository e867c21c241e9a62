/*
 * Syncs the current user's planned entries for this month's local id, returning no result.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.repository.month.MonthData

internal suspend fun DashboardViewModel.syncPlanned(monthData: MonthData) {
    plannedRepository.syncWithServer(currentUserId, monthData.localId)
}

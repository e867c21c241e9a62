/*
 * Fetches the backup list from the API client and returns it as is.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.BackupListResponse

internal suspend fun SettingsViewModel.fetchBackupEntries(): BackupListResponse {
    return apiClient.getBackupEntries()
}

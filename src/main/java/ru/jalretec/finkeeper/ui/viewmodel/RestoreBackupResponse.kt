/*
 * Passes the backup id and confirmation text by name to the API client's restore call and returns
 * its response.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.RestoreBackupResponse

internal suspend fun SettingsViewModel.restoreBackupResponse(
    backupId: Int,
    confirmationText: String
): RestoreBackupResponse {
    return apiClient.restoreBackup(
        backupId = backupId,
        confirmationText = confirmationText
    )
}

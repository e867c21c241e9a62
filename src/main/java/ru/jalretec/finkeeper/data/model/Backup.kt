/*
 * Backup list and restore result models; kind defaults to "manual" and backups to an empty list
 * when absent from JSON.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BackupEntry(
    val id: Int,
    val createdAt: String,
    val kind: String = "manual"
)

@Serializable
data class BackupListResponse(
    val backups: List<BackupEntry> = emptyList()
)

@Serializable
data class RestoreBackupResponse(
    val success: Boolean,
    val message: String? = null
)

/*
 * Stores per-user sync markers as TokenStorage preference strings, with the user id in each key so
 * accounts keep separate values.
 */
package ru.jalretec.finkeeper.data.repository

import ru.jalretec.finkeeper.data.remote.TokenStorage

/** Last successful sync time and deleted-records cursor, kept per user. */
class SyncStateStorage(private val tokenStorage: TokenStorage) {
    fun getLastSuccessfulSyncAt(userId: Long): String? = tokenStorage.getString("sync_last_success_$userId")

    /**
     * A null value removes the stored key.
     */
    fun setLastSuccessfulSyncAt(userId: Long, value: String?) = tokenStorage.putString("sync_last_success_$userId", value)

    fun getDeletedCursor(userId: Long): String? = tokenStorage.getString("sync_deleted_cursor_$userId")

    fun setDeletedCursor(userId: Long, value: String?) = tokenStorage.putString("sync_deleted_cursor_$userId", value)
}

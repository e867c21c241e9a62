package ru.jalretec.finkeeper.data.repository

// Reference handed to the sync queue coordinator
internal fun SyncManager.entityUpdatedAtFunction(): (String, Long) -> String? =
    ::getEntityUpdatedAt

package ru.jalretec.finkeeper.data.repository

// Reference handed to the sync queue coordinator
private fun SyncManager.entityUpdatedAtFunction(): (String, Long) -> String? =
    ::getEntityUpdatedAt

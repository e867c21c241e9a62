package ru.jalretec.finkeeper.data.repository

// Reference handed to the sync queue coordinator
internal fun SyncManager.operationIdGenerator(): () -> String =
    ::generateOperationId

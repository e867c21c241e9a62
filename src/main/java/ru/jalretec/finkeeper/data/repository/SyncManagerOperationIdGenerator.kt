package ru.jalretec.finkeeper.data.repository

// Reference handed to the sync queue coordinator
private fun SyncManager.operationIdGenerator(): () -> String =
    ::generateOperationId

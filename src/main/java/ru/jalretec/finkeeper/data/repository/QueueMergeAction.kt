/*
 * Three choices when a new entry meets an existing one: keep, replace, or drop both.
 */
package ru.jalretec.finkeeper.data.repository

enum class QueueMergeAction {
    KEEP_EXISTING,
    REPLACE_WITH_NEW,
    DROP_BOTH
}

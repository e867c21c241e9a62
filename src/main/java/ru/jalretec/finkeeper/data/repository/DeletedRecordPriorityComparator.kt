/*
 * Ranks deleted records by the number their entity type maps to in the given table, in ascending
 * order. Records whose types share a rank compare as 0, which leaves the tie for a following
 * comparator to break.
 */
package ru.jalretec.finkeeper.data.repository

import ru.jalretec.finkeeper.data.model.DeletedRecord

internal class DeletedRecordPriorityComparator(
    private val priority: Map<String, Int>
) : Comparator<DeletedRecord> {

    override fun compare(a: DeletedRecord, b: DeletedRecord): Int {
        // Entity types without an explicit priority fall back to 10
        val lhs = priority[a.entityType] ?: 10
        val rhs = priority[b.entityType] ?: 10
        return compareValues(lhs, rhs)
    }
}

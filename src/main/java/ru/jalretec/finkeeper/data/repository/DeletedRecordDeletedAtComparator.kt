/*
 * Orders deleted records by the wrapped comparator first and, only when it reports a tie, by their
 * deletedAt values in ascending order.
 */
package ru.jalretec.finkeeper.data.repository

import ru.jalretec.finkeeper.data.model.DeletedRecord

internal class DeletedRecordDeletedAtComparator(
    private val previous: Comparator<DeletedRecord>
) : Comparator<DeletedRecord> {

    override fun compare(a: DeletedRecord, b: DeletedRecord): Int {
        val byPriority = previous.compare(a, b)
        if (byPriority != 0) return byPriority
        return compareValues(a.deletedAt, b.deletedAt)
    }
}

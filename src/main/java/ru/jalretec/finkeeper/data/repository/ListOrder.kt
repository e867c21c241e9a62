package ru.jalretec.finkeeper.data.repository

/**
 * Puts the known ids of [reorderedIds] into the slots they occupy in [currentOrder],
 * in their new order; ids not yet in [currentOrder] are appended at the end.
 */
fun mergeReorderedSubset(currentOrder: List<Long>, reorderedIds: List<Long>): List<Long> {
    val reorderedSet = reorderedIds.toSet()
    // Only ids already present are queued, so each replaced slot receives one of them in the new
    // order.
    val reorderedQueue = reorderedIds.filter { currentOrder.contains(it) }.iterator()
    val merged = currentOrder.map { id ->
        if (id in reorderedSet && reorderedQueue.hasNext()) reorderedQueue.next() else id
    }
    // New ids go last. For example, currentOrder [1,2,3] with reorderedIds [3,9,1] gives
    // [3,2,1,9].
    return merged + reorderedIds.filter { id -> !currentOrder.contains(id) }
}

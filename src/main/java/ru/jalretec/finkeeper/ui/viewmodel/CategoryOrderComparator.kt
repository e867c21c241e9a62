/*
 * Sorts grouped expenses by the position their category has in the given map.
 */
package ru.jalretec.finkeeper.ui.viewmodel

internal class CategoryOrderComparator(
    private val categoryOrder: Map<*, Int>
) : Comparator<GroupedExpense> {
    override fun compare(a: GroupedExpense, b: GroupedExpense): Int {
        // Categories missing from the map count as Int.MAX_VALUE and sort last.
        return compareValues(
            categoryOrder[a.categoryId] ?: Int.MAX_VALUE,
            categoryOrder[b.categoryId] ?: Int.MAX_VALUE
        )
    }
}

/*
 * Orders expenses newest first, because b and a are swapped in the comparison.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import ru.jalretec.finkeeper.data.model.Expense

internal class DateDescendingComparator : Comparator<Expense> {
    override fun compare(a: Expense, b: Expense): Int {
        return compareValues(b.date, a.date)
    }
}

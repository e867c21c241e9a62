/*
 * Sorts expense category breakdowns in descending amount order, since b's amount is compared
 * against a's.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import java.util.Comparator

internal class ExpenseBreakdownComparator : Comparator<ExpenseCategoryBreakdown> {
    override fun compare(a: ExpenseCategoryBreakdown, b: ExpenseCategoryBreakdown): Int =
        compareValues(b.amount, a.amount)
}

/*
 * Renders one grouped-expense card in a reorderable list and turns its actions into writes on
 * MutableState holders supplied by the caller. Each callback stores a value (an expense id, an
 * EditingEntry, a category id or an info message), and the enclosing screen observes these to open
 * the matching dialog or sheet. A reorder is reported only when a long-press drag ends, which
 * passes the caller's local group list to onReorderExpenseGroups.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.jalretec.finkeeper.ui.viewmodel.GroupedExpense
import ru.jalretec.finkeeper.ui.viewmodel.MonthViewState

import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * group and state are fixed for the life of an instance, while the delegates are read or written
 * when an event fires, so they carry the latest shared values.
 */
internal class ExpenseGroupItem(
    private val group: GroupedExpense,
    private val state: MonthViewState,
    private val onReorderExpenseGroups: (List<GroupedExpense>) -> Unit,
    private val deleteExpenseIdDelegate: MutableState<Int?>,
    private val editingEntryDelegate: MutableState<EditingEntry?>,
    private val showAddExpenseForCategoryDelegate: MutableState<Int?>,
    private val autoAppliedInfoDelegate: MutableState<String?>,
    private val localGroupedExpensesDelegate: MutableState<List<GroupedExpense>>,
) {
    /**
     * Must be called within a reorderable item scope; isDragging affects only elevation.
     */
    @Composable
    operator fun invoke(scope: ReorderableCollectionItemScope, isDragging: Boolean) {
        // The card lifts to 8dp while it is being dragged and lies flat otherwise.
        val elevation = if (isDragging) 8.dp else 0.dp
        // Edits are tagged isIncome = false so the shared edit flow treats them as expenses; the
        // auto-applied message fills its %s placeholder with the category name.
        ExpenseGroupCard(
            group = group,
            onDeleteExpense = { expenseId -> deleteExpenseIdDelegate.value = expenseId },
            onEditEntry = { expenseId, amount, comment ->
                editingEntryDelegate.value = EditingEntry(
                    id = expenseId,
                    currentAmount = amount,
                    currentComment = comment,
                    isIncome = false
                )
            },
            onAddEntry = { showAddExpenseForCategoryDelegate.value = group.categoryId },
            autoAppliedExpenseIds = state.autoAppliedExpenseIds,
            onAutoAppliedClick = {
                autoAppliedInfoDelegate.value = "\u0420\u0435\u0433\u0443\u043b\u044f\u0440\u043d\u044b\u0439 \u0440\u0430\u0441\u0445\u043e\u0434 \u00ab%s\u00bb \u043e\u0442\u043c\u0435\u0447\u0435\u043d \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438 \u043f\u043e \u0440\u0430\u0441\u043f\u0438\u0441\u0430\u043d\u0438\u044e. \u041f\u043e\u043a\u0430 \u043d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c, \u043e\u043d \u0443\u0447\u0438\u0442\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u0432 \u0440\u0430\u0441\u0447\u0451\u0442\u0430\u0445 \u2014 \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0438\u043b\u0438 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0435\u0433\u043e \u043c\u043e\u0436\u043d\u043e \u043f\u043e\u0441\u043b\u0435 \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u0438."
                        .replace("%s", group.categoryName)
            },
            modifier = with(scope) {
                // localGroupedExpensesDelegate is read when the drag stops rather than at
                // composition, so the order reported is whatever that state holds at that moment.
                Modifier.longPressDraggableHandle(
                    onDragStopped = {
                        onReorderExpenseGroups(localGroupedExpensesDelegate.value)
                    }
                )
            },
            elevation = elevation
        )
    }
}

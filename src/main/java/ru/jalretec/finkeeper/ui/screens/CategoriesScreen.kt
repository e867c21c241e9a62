/*
 * Shows and edits two lists in one scrolling column: expense categories and income sources. Each
 * list has a section header, an add form, and either editable rows or draggable rows. All data
 * comes from the CategoriesViewModel state, and every change goes back through view model calls.
 * Rename and delete state lives in MutableState holders created here and handed to the row content
 * objects; a non-null delete id opens a confirmation dialog outside the list. One
 * ReorderableLazyListState serves both lists, which it tells apart by key prefix.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalretec.finkeeper.data.model.Category
import ru.jalretec.finkeeper.data.model.IncomeSource
import ru.jalretec.finkeeper.ui.components.PullToRefreshWrapper
import ru.jalretec.finkeeper.ui.components.ScreenHeader
import ru.jalretec.finkeeper.ui.viewmodel.CategoriesViewModel
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState
import sh.calvin.reorderable.rememberReorderableLazyListState

/**
 * Content of a ReorderableItem; the Boolean is the library's flag for whether the item is being
 * dragged.
 */
private typealias DragContent = @Composable ReorderableCollectionItemScope.(Boolean) -> Unit
/**
 * Row content for the index-based items overload, which receives the row index.
 */
private typealias RowContent = @Composable LazyItemScope.(Int) -> Unit

/**
 * Keys carry a prefix, so a category and a source that share an id, such as 5, become c5 and s5
 * and stay unique in the shared LazyColumn. The reorder callback also uses the prefix to tell the
 * lists apart. The argument must be a Category, or the cast throws.
 */
private fun catKey(item: Any?): Any = "c${(item as Category).id}"
private fun srcKey(item: Any?): Any = "s${(item as IncomeSource).id}"

@Composable
fun CategoriesScreen(viewModel: CategoriesViewModel) {
    val state by viewModel.state.collectAsState()
    // Edit and delete state sits here rather than inside the rows, so it survives a row scrolling
    // out of composition and the dialogs below can read it.
    val editingId = remember { mutableStateOf<Int?>(null) }
    val editingName = remember { mutableStateOf("") }
    val deleteId = remember { mutableStateOf<Int?>(null) }
    val incomeEditingId = remember { mutableStateOf<Int?>(null) }
    val incomeEditingName = remember { mutableStateOf("") }
    val incomeDeleteId = remember { mutableStateOf<Int?>(null) }
    // Remembered per view model, so the rows get the same callback instance on each recomposition.
    // The trailing Unit fixes the lambda's return type, whatever renameCategory returns.
    val onUpdateCategory = remember(viewModel) { { cat: Category, name: String -> viewModel.renameCategory(cat.id, name); Unit } }
    val onUpdateSource = remember(viewModel) { { src: IncomeSource, name: String -> viewModel.renameIncomeSource(src.id, name); Unit } }
    // Shared by the LazyColumn and the reorder state, which needs it to follow scrolling while an
    // item is dragged.
    val listState = rememberLazyListState()
    // Runs each time the error changes; a new error scrolls back to the top, where the error row
    // sits just under the header.
    LaunchedEffect(state.error) { if (state.error != null) listState.animateScrollToItem(0) }
    // Reads the view model's current state rather than the captured snapshot, so several moves
    // during one drag each see the order left by the previous move. The dragged key is looked up
    // in both lists and only the list that holds it moves: a from key c5 at category index 2 and a
    // to key at index 4 call moveCategory(2, 4).
    val reorderState = rememberReorderableLazyListState(listState) { from, to ->
        val current = viewModel.state.value
        val categoryFrom = current.categories.indexOfFirst { catKey(it) == from.key }
        val sourceFrom = current.incomeSources.indexOfFirst { srcKey(it) == from.key }
        if (categoryFrom >= 0) viewModel.moveCategory(categoryFrom, current.categories.indexOfFirst { catKey(it) == to.key })
        if (sourceFrom >= 0) viewModel.moveIncomeSource(sourceFrom, current.incomeSources.indexOfFirst { srcKey(it) == to.key })
    }
    // Widened to List<Any> for the key, content type and content objects below, whose list
    // parameters are untyped.
    val cats: List<Any> = state.categories
    val srcs: List<Any> = state.incomeSources

    // Pulling down and the refresh button make the same loadData call.
    PullToRefreshWrapper(isRefreshing = state.isRefreshing, onRefresh = { viewModel.loadData(true, true) }) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Always the first item, index 0, which is where the error effect scrolls.
            item {
                ScreenHeader("Категории") {
                    TextButton(onClick = { viewModel.loadData(true, true) }) { Text("Обновить") }
                }
            }
            // The error row exists only while an error is set; OK clears it through the view
            // model.
            state.error?.let { message ->
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                        TextButton(onClick = viewModel::clearError) { Text("OK") }
                    }
                }
            }
            // Each section toggles its own reorder mode, so categories and sources switch between
            // normal rows and drag rows independently.
            item { SectionHeader("Категории расходов", state.isReorderMode, viewModel::toggleReorderMode) }
            // The form's values go straight to addCategory, and any checks on them happen there.
            item { AddForm("Новая категория", viewModel::addCategory) }
            if (state.isReorderMode) {
                // In reorder mode each row is wrapped in a ReorderableItem keyed by the same
                // catKey the normal rows use.
                dragItems(state.categories, reorderState, ::catKey) { CategoryDragItem(it) as DragContent }
            } else {
                // Index-based overload taking count, key, content type and row content, each built
                // from cats; the content also gets the rename callback and the edit state.
                items(
                    cats.size,
                    CategoriesItemsKey(::catKey, cats),
                    CategoriesItemsContentType(CategoriesItemsContentTypeDefault, cats),
                    CategoryItemContent(cats, onUpdateCategory, editingId, editingName, deleteId) as RowContent,
                )
            }
            item { SectionHeader("Источники дохода", state.isIncomeSourceReorderMode, viewModel::toggleIncomeSourceReorderMode) }
            item { AddForm("Новый источник", viewModel::addIncomeSource) }
            if (state.isIncomeSourceReorderMode) {
                // Income sources use the same drag setup, keyed by srcKey.
                dragItems(state.incomeSources, reorderState, ::srcKey) { IncomeSourceDragItem(it) as DragContent }
            } else {
                // Same index-based layout, using general key and content type helpers that receive
                // srcKey and the null content type.
                items(
                    srcs.size,
                    IndexedItemsKeyAt({ _, item -> srcKey(item) }, srcs),
                    ItemsContentTypeAt(ItemsNullContentType, srcs),
                    IncomeSourceItemContent(srcs, onUpdateSource, incomeEditingId, incomeEditingName, incomeDeleteId) as RowContent,
                )
            }
        }
    }

    // The dialog sits outside the LazyColumn, so it shows whatever the scroll position.
    deleteId.value?.let { id ->
        val name = state.categories.firstOrNull { it.id == id }?.name.orEmpty()
        // Dismissing resets deleteId to null, which removes the dialog on the next composition.
        DeleteDialog("Удалить категорию «$name»?", { viewModel.deleteCategory(id) }) { deleteId.value = null }
    }
    incomeDeleteId.value?.let { id ->
        val name = state.incomeSources.firstOrNull { it.id == id }?.name.orEmpty()
        DeleteDialog("Удалить источник «$name»?", { viewModel.deleteIncomeSource(id) }) { incomeDeleteId.value = null }
    }
}

/**
 * Wraps each element in a ReorderableItem whose key matches the items key, which the reorderable
 * library needs to map a dragged element to its list entry.
 */
private fun <T : Any> LazyListScope.dragItems(
    list: List<T>,
    reorderState: ReorderableLazyListState,
    key: (Any?) -> Any,
    content: (T) -> DragContent,
) = items(list, key = key) { item ->
    ReorderableItem(reorderState, key = key(item), content = content(item))
}

/**
 * The button label flips with the mode: Готово while reordering, Порядок otherwise.
 */
@Composable
private fun SectionHeader(title: String, reorderMode: Boolean, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        TextButton(onClick = onToggle) { Text(if (reorderMode) "Готово" else "Порядок") }
    }
}

/**
 * Each form remembers its own fields, so the category and source forms keep separate input.
 * Pressing the add button always clears every field after calling onAdd, whether or not the input
 * was accepted.
 */
@Composable
private fun AddForm(label: String, onAdd: (String, Boolean, Double?, Int?, Boolean) -> Unit) {
    var name by remember { mutableStateOf("") }
    var fixed by remember { mutableStateOf(false) }
    var amount by remember { mutableStateOf("") }
    var day by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text(label) }, singleLine = true)
            // A comma is read as the decimal point, so 12,5 gives 12.5, and text that is not a
            // number gives null. The day is clamped to 1..31, so 45 becomes 31 and 0 becomes 1,
            // while non-numeric text gives null.
            Button(onClick = {
                onAdd(name, fixed, amount.replace(',', '.').toDoubleOrNull(), day.toIntOrNull()?.coerceIn(1, 31), confirm)
                name = ""
                fixed = false
                amount = ""
                day = ""
                confirm = false
            }) { Text("Добавить") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(fixed, { fixed = it })
            Text("Фиксированная сумма")
        }
        // The amount, day and confirm fields appear only while the fixed box is checked.
        if (fixed) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(amount, { amount = it }, Modifier.width(140.dp), label = { Text("Сумма") }, singleLine = true)
                OutlinedTextField(day, { day = it }, Modifier.width(100.dp), label = { Text("День") }, singleLine = true)
                Checkbox(confirm, { confirm = it })
                Text("Подтверждать")
            }
        }
    }
}

/**
 * Confirm runs the delete and then onDismiss, so the dialog closes on confirm as well as on
 * cancel.
 */
@Composable
private fun DeleteDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text("Добавив то же название снова, вы восстановите запись.") },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text("Удалить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/**
 * Plain reads of the holders' current values.
 */
internal fun readEditingId(editingId: MutableState<Int?>): Int? = editingId.value
internal fun readEditingName(editingName: MutableState<String>): String = editingName.value

/**
 * These builders only wrap their arguments in the category handler objects, passing on the same
 * MutableState holders the screen creates.
 */
internal fun nameChangeHandler(editingName: MutableState<String>) = CategoryNameEditor(editingName)
internal fun startEdit(cat: Category, editingId: MutableState<Int?>, editingName: MutableState<String>) =
    CategoryEditStart(cat, editingId, editingName)
/**
 * Adapts onUpdate to the save object's two-argument callback: the first argument is ignored and
 * the captured cat is used instead.
 */
internal fun saveEdit(
    onUpdate: (Category, String) -> Unit, cat: Category, editingName: MutableState<String>, editingId: MutableState<Int?>,
) = CategoryEditSave({ _, name -> onUpdate(cat, name) }, cat, editingName, editingId)
internal fun cancelEdit(editingId: MutableState<Int?>) = CategoryEditCancel(editingId)
internal fun requestDelete(cat: Category, deleteId: MutableState<Int?>) = CategoryDeleteRequest(cat, deleteId)

/**
 * Income source counterparts of the category builders above, with the same argument order.
 */
internal fun incomeNameChangeHandler(editingName: MutableState<String>) = IncomeSourceNameEditor(editingName)
internal fun incomeStartEdit(src: IncomeSource, editingId: MutableState<Int?>, editingName: MutableState<String>) =
    IncomeSourceEditStart(src, editingId, editingName)
/**
 * As in saveEdit, the captured src replaces the callback's first argument.
 */
internal fun incomeSaveEdit(
    onUpdate: (IncomeSource, String) -> Unit, src: IncomeSource, editingName: MutableState<String>, editingId: MutableState<Int?>,
) = IncomeSourceEditSave({ _, name -> onUpdate(src, name) }, src, editingName, editingId)
internal fun incomeCancelEdit(editingId: MutableState<Int?>) = IncomeSourceEditCancel(editingId)
internal fun incomeRequestDelete(src: IncomeSource, deleteId: MutableState<Int?>) = IncomeSourceDeleteRequest(src, deleteId)

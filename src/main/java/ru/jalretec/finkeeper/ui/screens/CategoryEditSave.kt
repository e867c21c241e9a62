/*
 * Saves an edit by passing cat.id and the current editingName text to onUpdateCategory, then
 * clears editingId. The update runs before the clear, and the text is sent as typed, including
 * when it is empty.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState
import ru.jalretec.finkeeper.data.model.Category

internal class CategoryEditSave(
    private val onUpdateCategory: (Int, String) -> Unit,
    private val cat: Category,
    private val editingName: MutableState<String>,
    private val editingId: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() {
        onUpdateCategory(cat.id, editingName.value)
        editingId.value = null
    }
}

/*
 * Enters edit mode for one category. It sets editingId to cat.id and seeds editingName with
 * cat.name, so the editor starts from the current name.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState
import ru.jalretec.finkeeper.data.model.Category

internal class CategoryEditStart(
    private val cat: Category,
    private val editingId: MutableState<Int?>,
    private val editingName: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        editingId.value = cat.id
        editingName.value = cat.name
    }
}

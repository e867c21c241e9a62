/*
 * Saves an edit by calling onUpdateIncomeSource with src.id and the current editingName text, then
 * sets editingId to null. The callback runs first, and the text is passed as typed, even when
 * empty.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState
import ru.jalretec.finkeeper.data.model.IncomeSource

internal class IncomeSourceEditSave(
    private val onUpdateIncomeSource: (Int, String) -> Unit,
    private val src: IncomeSource,
    private val editingName: MutableState<String>,
    private val editingId: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() {
        onUpdateIncomeSource(src.id, editingName.value)
        editingId.value = null
    }
}

/*
 * Starts editing one income source. It sets editingId to src.id and fills editingName with
 * src.name, so the editor opens on the existing name.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState
import ru.jalretec.finkeeper.data.model.IncomeSource

internal class IncomeSourceEditStart(
    private val src: IncomeSource,
    private val editingId: MutableState<Int?>,
    private val editingName: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        editingId.value = src.id
        editingName.value = src.name
    }
}

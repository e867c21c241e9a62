/*
 * When invoked, copies src.id into the shared deleteId state. It only records the id and removes
 * nothing by itself.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState
import ru.jalretec.finkeeper.data.model.IncomeSource

internal class IncomeSourceDeleteRequest(
    private val src: IncomeSource,
    private val deleteId: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() {
        deleteId.value = src.id
    }
}

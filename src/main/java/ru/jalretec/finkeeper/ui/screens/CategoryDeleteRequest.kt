/*
 * When invoked, stores cat.id in the shared deleteId state. It only sets that state and removes
 * nothing itself.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState
import ru.jalretec.finkeeper.data.model.Category

internal class CategoryDeleteRequest(
    private val cat: Category,
    private val deleteId: MutableState<Int?>
) : Function0<Unit> {
    override fun invoke() {
        deleteId.value = cat.id
    }
}

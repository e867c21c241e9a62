/*
 * Leaves edit mode by setting editingId to null. editingName keeps its last text.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState

internal class CategoryEditCancel(private val editingId: MutableState<Int?>) : Function0<Unit> {
    override fun invoke() {
        editingId.value = null
    }
}

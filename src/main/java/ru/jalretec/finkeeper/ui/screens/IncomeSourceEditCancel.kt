/*
 * Exits edit mode by clearing editingId to null. editingName is left unchanged.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState

internal class IncomeSourceEditCancel(private val editingId: MutableState<Int?>) : Function0<Unit> {
    override fun invoke() {
        editingId.value = null
    }
}

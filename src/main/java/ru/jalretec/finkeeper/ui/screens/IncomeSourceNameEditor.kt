/*
 * Stores each new text value in editingName as given. No trimming or validation is applied here.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState

internal class IncomeSourceNameEditor(private val editingName: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(name: String) {
        editingName.value = name
    }
}

/*
 * Writes each new text value into editingName. No trimming or checks are applied here.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.MutableState

internal class CategoryNameEditor(private val editingName: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(name: String) {
        editingName.value = name
    }
}

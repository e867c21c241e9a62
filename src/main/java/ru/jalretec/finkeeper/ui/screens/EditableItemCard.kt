package ru.jalretec.finkeeper.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalretec.finkeeper.ui.components.IconCheckMark
import ru.jalretec.finkeeper.ui.components.IconCloseCross
import ru.jalretec.finkeeper.ui.components.IconEditPen
import ru.jalretec.finkeeper.ui.components.IconTrash
import ru.jalretec.finkeeper.ui.theme.AppTheme

/**
 * Called from hand-written compiled code (CategoryItemContent, IncomeSourceItemContent) that passes
 * its Composer; a composable lambda is a Function2<Composer, Int, Unit> at run time.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun EditableItemCard(
    name: String,
    isEditing: Boolean,
    editingText: String,
    onNameChange: (String) -> Unit,
    onStartEdit: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        EditableItemCardContent(name, isEditing, editingText, onNameChange, onStartEdit, onSave, onCancel, onDelete)
    }
    (content as (Composer, Int) -> Unit)(composer, 1)
}

@Composable
private fun EditableItemCardContent(
    name: String,
    isEditing: Boolean,
    editingText: String,
    onNameChange: (String) -> Unit,
    onStartEdit: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (isEditing) {
                OutlinedTextField(
                    value = editingText,
                    onValueChange = onNameChange,
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onSave) { IconCheckMark(AppTheme.semanticColors.success) }
                IconButton(onClick = onCancel) { IconCloseCross(MaterialTheme.colorScheme.onSurfaceVariant) }
            } else {
                Text(name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                IconButton(onClick = onStartEdit) { IconEditPen(MaterialTheme.colorScheme.primary) }
                IconButton(onClick = onDelete) { IconTrash(MaterialTheme.colorScheme.error) }
            }
        }
    }
}

package ru.jalretec.finkeeper.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.jalretec.finkeeper.ui.components.IconDragGrip

/** Row of the reorder mode; called with an explicit Composer like [EditableItemCard]. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun ReorderableCategoryItem(
    name: String,
    dragModifier: Modifier,
    elevation: Dp,
    composer: Composer,
    changed: Int,
    defaultsChanged: Int,
) {
    val content: @Composable () -> Unit = { ReorderableCategoryItemContent(name, dragModifier, elevation) }
    (content as (Composer, Int) -> Unit)(composer, 1)
}

@Composable
private fun ReorderableCategoryItemContent(name: String, dragModifier: Modifier, elevation: Dp) {
    Card(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = elevation),
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            IconDragGrip(MaterialTheme.colorScheme.onSurfaceVariant, modifier = dragModifier)
        }
    }
}

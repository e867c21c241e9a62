/*
 * Draws one category row inside a reorderable list. It receives the item scope and whether the row
 * is being dragged, and renders ReorderableCategoryItem with the category's name, a long-press
 * drag handle taken from the scope, and a raised elevation while dragging. Before drawing, it
 * folds change checks for both arguments into dirty and passes them to the composer. When the
 * composer reports that no execution is needed, it skips to the group end instead of redrawing.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalretec.finkeeper.data.model.Category
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class CategoryDragItem(private val cat: Category) :
    Function4<ReorderableCollectionItemScope, Boolean, Composer, Int, Unit> {
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = -1121144766, startOffset = 13737, endOffset = 14175)
    override fun invoke(
        scope: ReorderableCollectionItemScope,
        isDragging: Boolean,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(isDragging)289@13872L269:CategoriesScreen.kt#bf3qoz")
        // dirty starts from the caller's flags. The checks below fill in a parameter's bits only
        // when the caller left them zero.
        var dirty = changed
        // Mask 6 covers scope. If those bits are unset, 4 is added when the composer sees a
        // different scope and 2 when the scope is the same.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) {
                4
            } else {
                2
            }
        }
        // Mask 48 does the same for isDragging, using 32 and 16. Example: with changed 0 and both
        // arguments unchanged, dirty becomes 18. Then 18 and 147 is 18, not 146, so the first
        // argument to shouldExecute is true.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(isDragging)) {
                32
            } else {
                16
            }
        }
        // Skip recomposition when neither argument changed
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            // Tracing is paired: it starts here and ends after drawing, and both happen only while
            // a trace is in progress.
            if (isTraceInProgress()) {
                traceEventStart(
                    -1121144766,
                    dirty,
                    -1,
                    "ru.jalretec.finkeeper.ui.screens.CategoriesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CategoriesScreen.kt:288)"
                )
            }
            // The handle modifier comes from the reorderable scope through
            // longPressDraggableHandle. Elevation switches between 8.dp while dragging and 0.dp at
            // rest.
            ReorderableCategoryItem(
                name = cat.name,
                dragModifier = with(scope) { Modifier.longPressDraggableHandle() },
                elevation = if (isDragging) 8.dp else 0.dp,
                composer = composer,
                changed = 0,
                defaultsChanged = 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When execution is not needed, the composer jumps past this group and keeps the row
            // drawn earlier.
            composer.skipToGroupEnd()
        }
    }
}

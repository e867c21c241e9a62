/*
 * Draws one income source row inside a reorderable list, using the same row composable as
 * categories. It receives the item scope and the dragging flag, then renders
 * ReorderableCategoryItem with src.name, a long-press drag handle from the scope, and a higher
 * elevation while dragging. Change checks for both arguments are combined into dirty before the
 * composer decides whether to execute. When no execution is needed, it skips to the group end.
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
import ru.jalretec.finkeeper.data.model.IncomeSource
import sh.calvin.reorderable.ReorderableCollectionItemScope

internal class IncomeSourceDragItem(private val src: IncomeSource) :
    Function4<ReorderableCollectionItemScope, Boolean, Composer, Int, Unit> {
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    @FunctionKeyMeta(key = 889732965, startOffset = 15795, endOffset = 16233)
    override fun invoke(
        scope: ReorderableCollectionItemScope,
        isDragging: Boolean,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(isDragging)324@15930L269:CategoriesScreen.kt#bf3qoz")
        // dirty begins as the caller's flags. Bits for a parameter are computed here only when the
        // caller passed them as zero.
        var dirty = changed
        // Mask 6 is the scope slot. When it is empty, 4 is added if the composer detects a new
        // scope and 2 if the scope is unchanged.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) {
                4
            } else {
                2
            }
        }
        // Mask 48 is the isDragging slot, using 32 and 16. Example: with changed 0 and nothing
        // different, dirty is 18. Then 18 and 147 gives 18, not 146, so the first argument to
        // shouldExecute stays true.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(isDragging)) {
                32
            } else {
                16
            }
        }
        // Skip recomposition when neither argument changed
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            // Trace start and end are paired, and both run only while tracing is active.
            if (isTraceInProgress()) {
                traceEventStart(
                    889732965,
                    dirty,
                    -1,
                    "ru.jalretec.finkeeper.ui.screens.CategoriesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CategoriesScreen.kt:323)"
                )
            }
            // The drag handle is built from the scope with longPressDraggableHandle. Elevation is
            // 8.dp during a drag and 0.dp otherwise.
            ReorderableCategoryItem(
                name = src.name,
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
            // Without execution, the composer moves to the end of this group and the earlier row
            // stays as drawn.
            composer.skipToGroupEnd()
        }
    }
}

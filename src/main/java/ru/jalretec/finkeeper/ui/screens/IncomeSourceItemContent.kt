/*
 * Draws one row of the income source list: it takes the IncomeSource at the given index from items
 * and shows it through EditableItemCard. The row is in edit mode only when editingId holds this
 * source's id, and the card's text comes from editingName. The five callbacks are built by the
 * income helpers and kept in the composer's remembered slots, which must be read in the same order
 * on every pass.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ru.jalretec.finkeeper.data.model.IncomeSource

/** Содержимое строки списка источников доходов: карточка с редактированием и удалением */
class IncomeSourceItemContent(
    private val items: List<Any>,
    private val onUpdateIncomeSource: (IncomeSource, String) -> Unit,
    private val editingId: MutableState<Int?>,
    private val editingName: MutableState<String>,
    private val deleteId: MutableState<Int?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // The caller's mask is completed here. An argument whose bits the caller left at zero is
        // compared by the composer: lazyItemScope sets 0x4 if it changed and 0x2 if not, and index
        // sets 0x20 or 0x10.
        var dirty: Int = changed
        if (changed and 0x6 == 0) {
            dirty = dirty or (if (composer.changed(lazyItemScope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // For example, with changed = 0 and nothing changed, dirty = 0x12, and its 0x93 bits are
        // 0x12 rather than 0x92, so the row is composed. Skipping requires the caller to pass bit
        // 0x80.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // This cast throws ClassCastException if the entry is not an IncomeSource.
            val src = items.get(index) as IncomeSource
            val changed1 = 0xE and dirty
            composer.startReplaceGroup(-1643995310)
            sourceInformation(
                composer,
                "CN(src)*337@16671L20,338@16743L46,339@16840L178,343@17071L20,344@17140L21,333@16410L785:CategoriesScreen.kt#bf3qoz",
            )
            val name = src.name
            val currentEditingId = readEditingId(editingId)
            val id = src.id
            // isEditing is false for every row while editingId is null.
            val isEditing = currentEditingId != null && currentEditingId == id
            val editingText = readEditingName(editingName)
            sourceInformationMarkerStart(composer, -191571852, "CC(remember):CategoriesScreen.kt#9igjgp")
            // The slots are positional: reordering, adding or removing one of these five remember
            // blocks would hand a callback the wrong cached value.
            var onNameChange: Any? = composer.rememberedValue()
            // Only editingName is captured, so the handler is created once and then reused.
            if (onNameChange == Composer.Empty) {
                onNameChange = incomeNameChangeHandler(editingName)
                composer.updateRememberedValue(onNameChange)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -191569522, "CC(remember):CategoriesScreen.kt#9igjgp")
            // Since changed1 holds only bits from 0xE, the 0x70 test yields 0, 0 xor 0x30 = 0x30
            // exceeds 0x20, and 0 == 0x20 is false. The flag therefore equals
            // changedInstance(src).
            val startEditInvalid =
                changed1 and 0x70 xor 0x30 > 0x20 && composer.changedInstance(src) || changed1 and 0x30 == 0x20
            var onStartEdit: Any? = composer.rememberedValue()
            if (startEditInvalid || onStartEdit == Composer.Empty) {
                onStartEdit = incomeStartEdit(src, editingId, editingName)
                composer.updateRememberedValue(onStartEdit)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -191566286, "CC(remember):CategoriesScreen.kt#9igjgp")
            // or does not short-circuit, so the composer is asked about onUpdateIncomeSource on
            // every pass, even when src is unchanged.
            val saveInvalid =
                composer.changed(onUpdateIncomeSource) or (changed1 and 0x70 xor 0x30 > 0x20 && composer.changedInstance(
                    src
                ) || changed1 and 0x30 == 0x20)
            var onSave: Any? = composer.rememberedValue()
            if (saveInvalid || onSave == Composer.Empty) {
                onSave = incomeSaveEdit(onUpdateIncomeSource, src, editingName, editingId)
                composer.updateRememberedValue(onSave)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -191559052, "CC(remember):CategoriesScreen.kt#9igjgp")
            var onCancel: Any? = composer.rememberedValue()
            if (onCancel == Composer.Empty) {
                onCancel = incomeCancelEdit(editingId)
                composer.updateRememberedValue(onCancel)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -191556843, "CC(remember):CategoriesScreen.kt#9igjgp")
            // This flag uses the same src check as the start-edit handler, so incomeRequestDelete
            // is called again whenever a new src instance arrives.
            val deleteInvalid =
                changed1 and 0x70 xor 0x30 > 0x20 && composer.changedInstance(src) || changed1 and 0x30 == 0x20
            var onDelete: Any? = composer.rememberedValue()
            if (deleteInvalid || onDelete == Composer.Empty) {
                onDelete = incomeRequestDelete(src, deleteId)
                composer.updateRememberedValue(onDelete)
            }
            sourceInformationMarkerEnd(composer)
            EditableItemCard(
                name,
                isEditing,
                editingText,
                onNameChange as Function1<String, Unit>,
                onStartEdit as Function0<Unit>,
                onSave as Function0<Unit>,
                onCancel as Function0<Unit>,
                onDelete as Function0<Unit>,
                composer,
                0x180C00,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the row keeps what it showed on the previous pass.
            composer.skipToGroupEnd()
        }
    }
}

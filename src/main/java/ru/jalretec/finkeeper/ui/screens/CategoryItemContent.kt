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

import ru.jalretec.finkeeper.data.model.Category

/** Содержимое строки списка категорий: карточка с редактированием и удалением */
class CategoryItemContent(
    private val items: List<Any>,
    private val onUpdateCategory: (Category, String) -> Unit,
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
        // dirty starts as the caller's mask. Where the caller left the 0x6 or 0x30 bits at zero,
        // the composer is asked whether lazyItemScope or index differs from the last pass, setting
        // 0x4 or 0x20 when it does and 0x2 or 0x10 when it does not.
        var dirty: Int = changed
        if (changed and 0x6 == 0) {
            dirty = dirty or (if (composer.changed(lazyItemScope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when dirty and 0x93 equals 0x92, which needs the 0x80 bit from
        // the caller. With changed = 0 and both arguments unchanged, dirty is 0x12, and 0x12 and
        // 0x93 gives 0x12, so the body runs.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // An entry that is not a Category makes this cast throw ClassCastException, and an
            // index outside items throws before the cast.
            val cat = items.get(index) as Category
            val changed1 = 0xE and dirty
            composer.startReplaceGroup(-1110249179)
            sourceInformation(
                composer,
                "CN(cat)*302@14610L20,303@14682L46,304@14779L174,308@15006L20,309@15075L21,298@14349L781:CategoriesScreen.kt#bf3qoz",
            )
            val name = cat.name
            val currentEditingId = readEditingId(editingId)
            val id = cat.id
            // A null editingId means no row is in edit mode; otherwise only the row whose id
            // equals it shows the editor.
            val isEditing = currentEditingId != null && currentEditingId == id
            val editingText = readEditingName(editingName)
            sourceInformationMarkerStart(composer, -312901563, "CC(remember):CategoriesScreen.kt#9igjgp")
            // Remembered values are matched by position, so these five blocks must keep this
            // order. On the first pass each slot returns Composer.Empty and is filled.
            var onNameChange: Any? = composer.rememberedValue()
            if (onNameChange == Composer.Empty) {
                onNameChange = nameChangeHandler(editingName)
                composer.updateRememberedValue(onNameChange)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -312899233, "CC(remember):CategoriesScreen.kt#9igjgp")
            // changed1 keeps only the bits in 0xE, so changed1 and 0x70 is 0. Then 0 xor 0x30 =
            // 0x30 > 0x20 holds while 0 == 0x20 fails, so the handler is rebuilt only when
            // changedInstance reports a different cat.
            val startEditInvalid =
                changed1 and 0x70 xor 0x30 > 0x20 && composer.changedInstance(cat) || changed1 and 0x30 == 0x20
            var onStartEdit: Any? = composer.rememberedValue()
            if (startEditInvalid || onStartEdit == Composer.Empty) {
                onStartEdit = startEdit(cat, editingId, editingName)
                composer.updateRememberedValue(onStartEdit)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -312896001, "CC(remember):CategoriesScreen.kt#9igjgp")
            // The plain or always evaluates composer.changed(onUpdateCategory), so either a new
            // update callback or a new cat rebuilds the save handler.
            val saveInvalid =
                composer.changed(onUpdateCategory) or (changed1 and 0x70 xor 0x30 > 0x20 && composer.changedInstance(
                    cat
                ) || changed1 and 0x30 == 0x20)
            var onSave: Any? = composer.rememberedValue()
            if (saveInvalid || onSave == Composer.Empty) {
                onSave = saveEdit(onUpdateCategory, cat, editingName, editingId)
                composer.updateRememberedValue(onSave)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -312888891, "CC(remember):CategoriesScreen.kt#9igjgp")
            var onCancel: Any? = composer.rememberedValue()
            if (onCancel == Composer.Empty) {
                onCancel = cancelEdit(editingId)
                composer.updateRememberedValue(onCancel)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -312886682, "CC(remember):CategoriesScreen.kt#9igjgp")
            val deleteInvalid =
                changed1 and 0x70 xor 0x30 > 0x20 && composer.changedInstance(cat) || changed1 and 0x30 == 0x20
            var onDelete: Any? = composer.rememberedValue()
            if (deleteInvalid || onDelete == Composer.Empty) {
                onDelete = requestDelete(cat, deleteId)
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
            // Closes the group opened by startReplaceGroup; the two must pair whenever the body
            // runs.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

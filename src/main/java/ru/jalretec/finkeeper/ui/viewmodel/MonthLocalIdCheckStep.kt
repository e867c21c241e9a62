/*
 * Passes the local id of the referenced month to the month repository's server check and returns
 * its Boolean.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import kotlin.jvm.internal.Ref
import ru.jalretec.finkeeper.data.repository.month.MonthData

internal class MonthLocalIdCheckStep(
    private val viewModel: MonthViewModel,
    private val monthData: Ref.ObjectRef<MonthData?>
) {
    suspend operator fun invoke(): Boolean {
        // Throws if the reference still holds null.
        return viewModel.monthRepository.ensureOnServerChecked(monthData.element!!.localId)
    }
}

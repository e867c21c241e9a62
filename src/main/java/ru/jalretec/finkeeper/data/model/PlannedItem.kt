package ru.jalretec.finkeeper.data.model

/**
 * A fixed category ("category") or income source ("income_source") as planned for one month.
 * templateId is the local id; amount and day already include the month's override.
 */
data class PlannedItem(
    val templateType: String,
    val templateId: Int,
    val name: String,
    val amount: Double,
    val day: Int?,
    val requireConfirm: Boolean,
    val isSkipped: Boolean,
    val isConfirmed: Boolean,
    val isOverridden: Boolean
)

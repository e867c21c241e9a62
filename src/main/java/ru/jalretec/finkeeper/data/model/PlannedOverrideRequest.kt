/*
 * Serializable body for a planned-item override; properties map to snake_case JSON keys, and
 * amount and day may be null.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlannedOverrideRequest(
    @SerialName("is_skipped")
    val isSkipped: Int,
    @SerialName("override_amount")
    val overrideAmount: Double?,
    @SerialName("override_day")
    val overrideDay: Int?
)

/*
 * Serializable record pairing a template type and id with optional amount and day overrides, an
 * integer skip flag and an update time.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input when decoding.
 */
@Serializable
data class PlannedOverrideDto(
    @SerialName("template_type") val templateType: String,
    @SerialName("template_id") val templateId: Int,
    @SerialName("override_amount") val overrideAmount: Double? = null,
    @SerialName("override_day") val overrideDay: Int? = null,
    @SerialName("is_skipped") val isSkipped: Int = 0,
    @SerialName("updated_at") val updatedAt: String? = null,
)

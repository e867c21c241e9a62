/*
 * Links a template to a month and to the record created from it, reading snake_case JSON keys
 * through SerialName; createdRecordId defaults to null when absent.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AutoCreatedDto(
    @SerialName("template_type") val templateType: String,
    @SerialName("template_id") val templateId: Int,
    @SerialName("month_id") val monthId: Int,
    @SerialName("created_record_type") val createdRecordType: String,
    @SerialName("created_record_id") val createdRecordId: Int? = null,
)

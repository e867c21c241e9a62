/*
 * Serializable planned-state response; both lists default to empty, so JSON lacking either key
 * still decodes without error.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlannedStateResponse(
    @SerialName("auto_created")
    val autoCreated: List<AutoCreatedDto> = emptyList(),
    val overrides:   List<PlannedOverrideDto> = emptyList()
)

/*
 * Serializable change record, described by type, entity and action strings.
 */
package ru.jalretec.finkeeper.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class DataChangedEvent(
    val type: String,
    val entity: String,
    val action: String
)

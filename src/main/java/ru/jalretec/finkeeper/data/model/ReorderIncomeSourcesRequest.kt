/*
 * Serializable request body carrying income source ids as a list, serialized in order.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReorderIncomeSourcesRequest(
    val ids: List<Int>
)

/*
 * Serializable request body carrying category ids as a list, serialized in order.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReorderCategoriesRequest(
    val ids: List<Int>
)

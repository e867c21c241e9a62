/*
 * A limit amount for one category in one month, with an optional updatedAt.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Budget(
    val id: Int,
    val monthId: Int,
    val categoryId: Int,
    val limitAmount: Double,
    val updatedAt: String? = null
)

/*
 * Category model carrying CategoryRequest's fields plus id, userId and updatedAt; userId and
 * sortOrder fall back to 0 when missing.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: Int,
    val userId: Int = 0,
    val name: String,
    val sortOrder: Int = 0,
    val isActive: Int = 1,
    val isFixed: Int = 0,
    val fixedAmount: Double? = null,
    val autoDay: Int? = null,
    val requireConfirm: Int = 0,
    val type: String = "expense",
    val updatedAt: String? = null
)

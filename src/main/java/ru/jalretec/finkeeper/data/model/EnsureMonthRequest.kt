/*
 * Serializable request carrying a year and month as plain integers, with no range check.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class EnsureMonthRequest(
    val year: Int,
    val month: Int
)

/*
 * Serializable month identified by its server id plus its year and month numbers.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Month(
    val id: Int,
    val year: Int,
    val month: Int
)

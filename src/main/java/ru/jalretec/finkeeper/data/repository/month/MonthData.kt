/*
 * Immutable value record tying a user's year and month to a local id and a nullable server id.
 */
package ru.jalretec.finkeeper.data.repository.month

data class MonthData(
    val localId: Long,
    val serverId: Int?,
    val userId: Long,
    val year: Int,
    val month: Int
)

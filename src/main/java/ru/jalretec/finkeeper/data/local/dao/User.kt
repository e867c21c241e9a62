/*
 * Holds a user record; nowIso() gives the current instant as ISO-8601 UTC text.
 */
package ru.jalretec.finkeeper.data.local.dao

data class User(
    val id: Long,
    val username: String,
    val email: String,
    val passwordHash: String,
    val createdAt: String,
    val updatedAt: String
)

internal fun nowIso(): String = java.time.Instant.now().toString()

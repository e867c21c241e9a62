/*
 * Immutable user row: identifier, login fields, password hash, string timestamps.
 */
package ru.jalretec.finkeeper.data.local.database

data class Users(
    val id: Long,
    val username: String,
    val email: String,
    val password_hash: String,
    val created_at: String,
    val updated_at: String
)

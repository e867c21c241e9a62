/*
 * Holds request, connect and socket timeouts in milliseconds, defaulting to 30, 10 and 15 seconds.
 */
package ru.jalretec.finkeeper.data.remote

data class ApiTimeouts(
    val requestMillis: Long = 30_000,
    val connectMillis: Long = 10_000,
    val socketMillis: Long = 15_000,
)

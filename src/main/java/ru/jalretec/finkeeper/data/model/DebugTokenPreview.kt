/*
 * Serializable pair of a token and its optional expiry time string.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DebugTokenPreview(
    val token: String,
    val expiresAt: String? = null
)

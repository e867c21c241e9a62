/*
 * Serializable reply that starts social sign-in, holding a url and a code.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SocialAuthStartResponse(
    val url: String,
    val code: String
)

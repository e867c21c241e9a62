package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

/**
 * Социальный провайдер авторизации.
 */
@Serializable
data class SocialProvider(
    val id: String,
    val enabled: Boolean = false,
    val displayName: String? = null,
)

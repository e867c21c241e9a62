package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запрос обмена кода социальной авторизации. */
@Serializable
data class SocialAuthExchangeRequest(
    val code: String,
    @SerialName("rememberMe")
    val rememberMe: Boolean = true,
)

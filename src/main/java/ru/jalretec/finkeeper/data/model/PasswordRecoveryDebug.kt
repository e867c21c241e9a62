/*
 * Serializable debug payload whose passwordReset preview may be absent from the input, in which
 * case it decodes as null.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PasswordRecoveryDebug(
    @SerialName("passwordReset")
    val passwordReset: DebugTokenPreview? = null,
)

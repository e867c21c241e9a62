/*
 * Serializable wrapper for an optional token preview under the emailVerification key.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmailVerificationDebug(
    @SerialName("emailVerification")
    val emailVerification: DebugTokenPreview? = null
)

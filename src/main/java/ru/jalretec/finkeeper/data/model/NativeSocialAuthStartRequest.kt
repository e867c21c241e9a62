/*
 * Wraps one required clientType string, with no default, as a serializable request body.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NativeSocialAuthStartRequest(
    @SerialName("clientType")
    val clientType: String
)

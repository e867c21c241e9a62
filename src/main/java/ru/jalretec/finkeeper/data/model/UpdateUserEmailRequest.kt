/*
 * Request body holding one email string, serialized by kotlinx.serialization under the key email.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateUserEmailRequest(
    val email: String
)

/*
 * Request body with one username string; @SerialName keeps its serialized key as newUsername even
 * if the property is renamed.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateUsernameRequest(
    @SerialName("newUsername")
    val newUsername: String
)

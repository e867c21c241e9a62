/*
 * Holds an update manifest: a required version, with optional url and notes.
 */
package ru.jalretec.finkeeper.data.update

import kotlinx.serialization.Serializable

/**
 * When decoding, absent url or notes fields become null.
 */
@Serializable
internal data class UpdateManifest(
    val version: String,
    val url: String? = null,
    val notes: String? = null,
)

/*
 * Two sync states, synced and pending, each with a lowercase string value.
 */
package ru.jalretec.finkeeper.data.local.model

enum class SyncStatus(val value: String) {
    SYNCED("synced"),
    PENDING("pending"),
}

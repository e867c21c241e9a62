/*
 * Lists insert, update and delete operations, each mapped to a lowercase string.
 */
package ru.jalretec.finkeeper.data.local.model

enum class SyncOperation(val value: String) {
    INSERT("insert"),
    UPDATE("update"),
    DELETE("delete"),
}

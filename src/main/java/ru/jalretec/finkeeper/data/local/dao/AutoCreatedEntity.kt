/*
 * Pairs a template type and id with a created record type and timestamp; monthId defaults to 0.
 */
package ru.jalretec.finkeeper.data.local.dao

data class AutoCreatedEntity(
    val templateType: String,
    val templateId: Long,
    val monthId: Long = 0,
    val createdRecordType: String,
    val createdAt: String
)

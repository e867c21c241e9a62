package ru.jalretec.finkeeper.data.local.database

/**
 * Описание дедупликации записей таблицы [table].
 *
 * - [column] — колонка, по которой сходятся дубли.
 * - [where] — необязательное условие области дедупликации.
 * - [unique] — у колонки есть UNIQUE-индекс.
 */
internal data class DedupRef(
    val table: String,
    val column: String,
    val where: String? = null,
    val unique: Boolean = false,
)

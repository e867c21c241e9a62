/*
 * Records which template has already produced a record in which month. Generation code can check
 * exists before creating a record, and getByMonth lists what a month holds; each call maps onto
 * one SQL statement.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase

class AutoCreatedDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    /**
     * Unlike exists, this filters on the month alone, not on the user; rows come back oldest id
     * first.
     */
    fun getByMonth(monthId: Long): List<AutoCreatedEntity> =
        queries.selectAutoCreatedByMonth(monthId).executeAsList().map {
            AutoCreatedEntity(it.template_type, it.template_id, it.month_id, it.created_record_type, it.created_at)
        }

    /** A second record for the same template and month is ignored. */
    fun insert(
        userId: Long,
        templateType: String,
        templateId: Long,
        monthId: Long,
        createdRecordType: String,
        createdAt: String
    ) {
        queries.insertAutoCreated(userId, templateType, templateId, monthId, createdRecordType, createdAt)
    }

    /**
     * True when at least one row matches the user, template type, template id and month.
     */
    fun exists(userId: Long, templateType: String, templateId: Long, monthId: Long): Boolean =
        queries.countAutoCreated(userId, templateType, templateId, monthId).executeAsOne() > 0
}

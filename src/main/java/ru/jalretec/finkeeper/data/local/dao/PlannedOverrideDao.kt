/*
 * Stores per-month changes to a planned template: a different amount, a different day, or a skip
 * flag. Each override is keyed by user, template type, template id and month. Rows are written
 * only through upsert, which uses the table's conflict target over those four columns, so a second
 * write for the same key updates the existing row.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase
import ru.jalretec.finkeeper.data.local.database.Planned_overrides

data class PlannedOverrideEntity(
    val id: Long,
    val userId: Long,
    val templateType: String,
    val templateId: Long,
    val monthId: Long,
    val overrideAmount: Long?,
    val overrideDay: Long?,
    val isSkipped: Long,
    val createdAt: String,
    val updatedAt: String,
    val syncStatus: String
)

class PlannedOverrideDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    fun getById(id: Long): PlannedOverrideEntity? = queries.selectPlannedOverrideById(id).executeAsOneOrNull()?.toEntity()

    fun getByMonth(monthId: Long): List<PlannedOverrideEntity> =
        queries.selectPlannedOverridesByMonth(monthId).executeAsList().map { it.toEntity() }

    /**
     * Returns null when the template has no override for that month.
     */
    fun get(userId: Long, templateType: String, templateId: Long, monthId: Long): PlannedOverrideEntity? =
        queries.selectPlannedOverride(userId, templateType, templateId, monthId).executeAsOneOrNull()?.toEntity()

    /** Inserts or replaces the override of (user, template, month); returns its id. */
    fun upsert(
        userId: Long,
        templateType: String,
        templateId: Long,
        monthId: Long,
        overrideAmount: Long?,
        overrideDay: Long?,
        isSkipped: Long,
        updatedAt: String,
        syncStatus: String
    ): Long = database.transactionWithResult {
        // updatedAt is passed twice, once as created_at for a new row and once as updated_at. On a
        // conflict, created_at keeps its first value because the update clause leaves it out. The
        // row is then read back by its key in the same transaction, because last_insert_rowid() is
        // not changed when the update branch runs.
        queries.upsertPlannedOverride(
            userId, templateType, templateId, monthId, overrideAmount, overrideDay, isSkipped, updatedAt,
            updatedAt, syncStatus
        )
        get(userId, templateType, templateId, monthId)!!.id
    }

    /** Overrides have no server id; this only clears the pending state. */
    fun markSynced(id: Long) = queries.markPlannedOverrideSynced(id)

    fun deleteById(id: Long) = queries.deletePlannedOverrideById(id)

    private fun Planned_overrides.toEntity() = PlannedOverrideEntity(
        id, user_id, template_type, template_id, month_id, override_amount, override_day, is_skipped,
        created_at, updated_at, sync_status
    )
}

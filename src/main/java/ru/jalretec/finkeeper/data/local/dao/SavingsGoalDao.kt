/*
 * Stores savings goals, each with a target, a current amount and an achieved flag, plus a sync
 * status and an optional server id. There are two write paths. update rewrites every editable
 * field, while updateCurrentAmount changes only the amount, the achieved flag, the timestamp and
 * the status. Lists come in id order, and inserts return the rowid read in the same transaction.
 */
package ru.jalretec.finkeeper.data.local.dao

import ru.jalretec.finkeeper.data.local.database.FinKeeperDatabase
import ru.jalretec.finkeeper.data.local.database.Savings_goals

data class SavingsGoalEntity(
    val id: Long,
    val userId: Long,
    val name: String,
    val targetAmount: Long,
    val currentAmount: Long,
    val color: String?,
    val icon: String?,
    val targetDate: String?,
    val isAchieved: Long,
    val createdAt: String,
    val updatedAt: String,
    val serverId: String?,
    val syncStatus: String
)

class SavingsGoalDao(private val database: FinKeeperDatabase) {

    private val queries = database.finKeeperDatabaseQueries

    fun getById(id: Long): SavingsGoalEntity? = queries.selectSavingsGoalById(id).executeAsOneOrNull()?.toEntity()

    fun getByServerId(userId: Long, serverId: String): SavingsGoalEntity? =
        queries.selectSavingsGoalByServerId(userId, serverId).executeAsOneOrNull()?.toEntity()

    /**
     * Returns all goals of the user, achieved or not, oldest id first.
     */
    fun getAllByUser(userId: Long): List<SavingsGoalEntity> =
        queries.selectSavingsGoalsByUser(userId).executeAsList().map { it.toEntity() }

    fun insertAndReturn(
        userId: Long,
        name: String,
        targetAmount: Long,
        currentAmount: Long,
        color: String?,
        icon: String?,
        targetDate: String?,
        isAchieved: Long,
        createdAt: String,
        updatedAt: String,
        serverId: String?,
        syncStatus: String
    ): Long = database.transactionWithResult {
        queries.insertSavingsGoal(
            userId, name, targetAmount, currentAmount, color, icon, targetDate, isAchieved, createdAt,
            updatedAt, serverId, syncStatus
        )
        // This read runs in the same transaction as the insert, so it is the goal's new rowid.
        queries.lastInsertRowId().executeAsOne()
    }

    fun update(
        id: Long,
        name: String,
        targetAmount: Long,
        currentAmount: Long,
        color: String?,
        icon: String?,
        targetDate: String?,
        isAchieved: Long,
        updatedAt: String,
        syncStatus: String
    ) {
        // server_id and created_at are not written here; markSynced is what sets the server id.
        queries.updateSavingsGoal(
            name, targetAmount, currentAmount, color, icon, targetDate, isAchieved, updatedAt, syncStatus, id
        )
    }

    /**
     * isAchieved is stored as given and is not worked out from the amount against the target, so
     * the caller must pass a value that matches currentAmount.
     */
    fun updateCurrentAmount(id: Long, currentAmount: Long, isAchieved: Long, updatedAt: String, syncStatus: String) =
        queries.updateSavingsGoalCurrentAmount(currentAmount, isAchieved, updatedAt, syncStatus, id)

    fun markSynced(id: Long, serverId: String) = queries.markSavingsGoalSynced(serverId, id)

    fun deleteById(id: Long) = queries.deleteSavingsGoal(id)

    private fun Savings_goals.toEntity() = SavingsGoalEntity(
        id, user_id, name, target_amount, current_amount, color, icon, target_date, is_achieved, created_at,
        updated_at, server_id, sync_status
    )
}

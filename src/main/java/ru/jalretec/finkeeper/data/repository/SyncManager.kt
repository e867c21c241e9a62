/*
 * Keeps the local finance database and the server in step for the user id held in token storage.
 * enqueueSync records each local change in a queue, and a single mutex keeps queueing, pushing and
 * full syncs from overlapping. push walks the pending queue rows and turns each into an API call
 * built from the row's current local state, then marks the row synced with the server id it gets
 * back. syncNow pushes first, then pulls server-side deletions and every repository's data, month
 * by month. The top-level functions hold the pure rules: how queued operations merge, when a
 * queued update is stale, when a pushed row stays pending, and how far the deletions cursor may
 * move.
 */
package ru.jalretec.finkeeper.data.repository

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.BudgetDao
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.ExpenseDao
import ru.jalretec.finkeeper.data.local.dao.IncomeDao
import ru.jalretec.finkeeper.data.local.dao.IncomeSourceDao
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.PlannedOverrideDao
import ru.jalretec.finkeeper.data.local.dao.SavingsGoalDao
import ru.jalretec.finkeeper.data.local.dao.SavingsTransactionDao
import ru.jalretec.finkeeper.data.local.dao.SyncQueueDao
import ru.jalretec.finkeeper.data.local.dao.SyncQueueEntity
import ru.jalretec.finkeeper.data.local.dao.nowIso
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.BudgetRequest
import ru.jalretec.finkeeper.data.model.CategoryRequest
import ru.jalretec.finkeeper.data.model.DeletedRecord
import ru.jalretec.finkeeper.data.model.ExpenseRequest
import ru.jalretec.finkeeper.data.model.IncomeRequest
import ru.jalretec.finkeeper.data.model.IncomeSourceRequest
import ru.jalretec.finkeeper.data.model.PlannedOverrideRequest
import ru.jalretec.finkeeper.data.model.SavingsGoalRequest
import ru.jalretec.finkeeper.data.model.SavingsTransactionRequest
import ru.jalretec.finkeeper.data.model.UpdateExpenseRequest
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.ApiException
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.budget.BudgetRepository
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.data.repository.expense.ExpenseRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeSourceRepository
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.data.repository.planned.PlannedRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsGoalRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsTransactionRepository

/**
 * existingOperation is the operation already queued, or null when there is none. A queued DELETE
 * absorbs any later operation. A queued INSERT absorbs a later UPDATE, because the insert is built
 * from whatever the row holds when it is pushed. INSERT followed by DELETE cancels out, since the
 * server never saw the row. Every other pair, for example UPDATE then DELETE, keeps only the new
 * operation.
 */
fun resolveQueueMergeAction(
    existingOperation: String?,
    newOperation: String
): QueueMergeAction {
    if (existingOperation == null) return QueueMergeAction.REPLACE_WITH_NEW
    return when {
        existingOperation == SyncOperation.DELETE.value -> QueueMergeAction.KEEP_EXISTING
        existingOperation == SyncOperation.INSERT.value && newOperation == SyncOperation.UPDATE.value ->
            QueueMergeAction.KEEP_EXISTING
        existingOperation == SyncOperation.INSERT.value && newOperation == SyncOperation.DELETE.value ->
            QueueMergeAction.DROP_BOTH
        else -> QueueMergeAction.REPLACE_WITH_NEW
    }
}

/**
 * The remote snapshot wins whenever either stamp is missing or blank. Otherwise the stamps are
 * compared as strings, which orders them correctly only when both use the same fixed-width format.
 * Equal stamps return false, so the local row is kept.
 */
fun shouldApplyRemoteServerSnapshot(
    localUpdatedAt: String?,
    remoteUpdatedAt: String?
): Boolean {
    if (remoteUpdatedAt.isNullOrBlank()) return true
    if (localUpdatedAt.isNullOrBlank()) return true
    return remoteUpdatedAt > localUpdatedAt
}

/**
 * Unknown keys are tolerated when decoding, and fields left at their default values are left out
 * of the encoded payload.
 */
val syncQueuePayloadJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = false
}

fun encodeSyncQueuePayloadMetadata(metadata: SyncQueuePayloadMetadata): String =
    syncQueuePayloadJson.encodeToString(metadata)

/**
 * Returns null for a null or blank payload. A payload that is not valid metadata JSON is wrapped
 * whole as the payload field, so plain string payloads such as the "planned:" or planned-override
 * forms still reach pushItem through meta.payload. Cancellation is rethrown so that it is not
 * swallowed as a parse failure.
 */
fun decodeSyncQueuePayloadMetadata(payload: String?): SyncQueuePayloadMetadata? {
    if (payload.isNullOrBlank()) return null
    return try {
        syncQueuePayloadJson.decodeFromString<SyncQueuePayloadMetadata>(payload)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SyncQueuePayloadMetadata(payload = payload)
    }
}

fun extractDeleteServerId(payload: String?): String? =
    decodeSyncQueuePayloadMetadata(payload)?.deleteServerId

/**
 * Returns true only for an UPDATE that has another queue item for the same entity after it. Such
 * an UPDATE is dropped when the updatedAt it recorded no longer matches the row, because the later
 * item covers the newer state. Updates that carry goalCurrentAmount or reactivate are kept, as are
 * those without metadata or with a missing stamp on either side. Example: recorded stamp A, row
 * now at B, a later item present → true.
 */
fun shouldSkipOutdatedQueueItem(
    operation: String,
    payload: String?,
    currentUpdatedAt: String?,
    hasLaterItem: Boolean
): Boolean {
    if (operation != SyncOperation.UPDATE.value || !hasLaterItem) return false

    val metadata = decodeSyncQueuePayloadMetadata(payload) ?: return false
    if (metadata.goalCurrentAmount != null || metadata.reactivate) return false

    val expectedEntityUpdatedAt = metadata.entityUpdatedAt ?: return false
    val actualEntityUpdatedAt = currentUpdatedAt ?: return false
    return expectedEntityUpdatedAt != actualEntityUpdatedAt
}

/**
 * After a successful non-delete push, returns true when the row's updatedAt differs from the stamp
 * recorded at enqueue time. That difference means the row was edited after it was queued, so the
 * data just sent may be older than the row. Returns false when the payload has no stamp or the row
 * is gone.
 */
fun shouldPreserveDirtyStateAfterSuccessfulSync(
    operation: String,
    payload: String?,
    currentUpdatedAt: String?
): Boolean {
    if (operation == SyncOperation.DELETE.value) return false

    val metadata = decodeSyncQueuePayloadMetadata(payload)
    val expectedEntityUpdatedAt = metadata?.entityUpdatedAt ?: return false
    val actualEntityUpdatedAt = currentUpdatedAt ?: return false
    return expectedEntityUpdatedAt != actualEntityUpdatedAt
}

/**
 * Advances the cursor to the newest fetched deletedAt, but keeps it strictly below the oldest
 * deferred record so that record is fetched again next time. Example with stamps a<b<c: fetched
 * [a,b,c] and deferred [b] give a. If nothing fetched is below the oldest deferred stamp, or
 * nothing was fetched at all, the previous cursor is kept.
 */
fun nextDeletedRecordsCursor(
    since: String?,
    fetched: List<String>,
    deferred: List<String>
): String? {
    val firstDeferred = deferred.minOrNull()
    if (firstDeferred == null) {
        return fetched.maxOrNull() ?: since
    }
    return fetched.filter { it < firstDeferred }.maxOrNull() ?: since
}

/** Children first, so a parent is never removed before the rows that point at it. */
private val DELETED_RECORD_PRIORITY = mapOf(
    EntityType.EXPENSE.value to 0, EntityType.INCOME.value to 0, EntityType.BUDGET.value to 0,
    EntityType.SAVINGS_TRANSACTION.value to 0, EntityType.PLANNED_OVERRIDE.value to 0,
    EntityType.CATEGORY.value to 1, EntityType.INCOME_SOURCE.value to 1, EntityType.SAVINGS_GOAL.value to 1,
    EntityType.MONTH.value to 2,
)

/**
 * Every change is written locally first and queued here; the queue is pushed when the server is
 * reachable and [syncNow] also pulls the server's state and its deletions.
 */
class SyncManager(
    private val queueDao: SyncQueueDao,
    private val categoryDao: CategoryDao,
    private val incomeSourceDao: IncomeSourceDao,
    private val incomeDao: IncomeDao,
    private val expenseDao: ExpenseDao,
    private val budgetDao: BudgetDao,
    private val savingsGoalDao: SavingsGoalDao,
    private val txDao: SavingsTransactionDao,
    private val monthDao: MonthDao,
    private val apiClient: ApiClient,
    private val categoryRepository: CategoryRepository,
    private val incomeSourceRepository: IncomeSourceRepository,
    private val monthRepository: MonthRepository,
    private val incomeRepository: IncomeRepository,
    private val expenseRepository: ExpenseRepository,
    private val budgetRepository: BudgetRepository,
    private val savingsGoalRepository: SavingsGoalRepository,
    private val txRepository: SavingsTransactionRepository,
    private val plannedRepository: PlannedRepository,
    private val plannedOverrideDao: PlannedOverrideDao,
    private val syncStateStorage: SyncStateStorage,
    private val tokenStorage: TokenStorage,
) : KoinComponent {
    // Resolved lazily through Koin rather than passed to the constructor.
    private val serverLinkState: ServerLinkState by inject()
    // SupervisorJob keeps one failed launch from cancelling the others. The IO dispatcher suits
    // the synchronous DAO calls made inside these coroutines.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Enqueues, pushes and syncs never overlap; waiters are served in call order. */
    private val mutex = Mutex()
    // The current debounce job. Each scheduleProcessQueue call cancels and replaces it.
    private var scheduledPush: Job? = null

    // The coordinator receives method references to getEntityUpdatedAt and generateOperationId,
    // built by extension functions declared beside this class.
    internal val queue = SyncQueueCoordinator(queueDao, entityUpdatedAtFunction(), operationIdGenerator())

    // Internal so that runEnqueueSync can report enqueue errors here.
    internal val _lastSyncError = MutableStateFlow<String?>(null)
    val lastSyncError: StateFlow<String?> = _lastSyncError.asStateFlow()
    private val _pendingCount = MutableStateFlow(0L)
    val pendingCount: StateFlow<Long> = _pendingCount.asStateFlow()
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    private val _lastSuccessfulSyncAt = MutableStateFlow<String?>(null)
    val lastSuccessfulSyncAt: StateFlow<String?> = _lastSuccessfulSyncAt.asStateFlow()
    // With one buffer slot and DROP_OLDEST, tryEmit succeeds without suspending, and a burst of
    // signals reaches slow collectors as a single pending one.
    private val _syncUpdates = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val syncUpdates: SharedFlow<Unit> = _syncUpdates.asSharedFlow()

    init {
        // Loads the initial pending count and last sync time on the IO scope rather than on the
        // constructing thread.
        scope.launch { updatePendingCount() }
    }

    // Fire and forget: the call returns before the item is queued, and failures only reach
    // lastSyncError.
    fun enqueueSync(
        userId: Long,
        entityType: String,
        entityId: Long,
        operation: String,
        payload: String? = null,
        goalCurrentAmount: Long? = null,
        reactivate: Boolean = false,
        hasFinancialImpact: Boolean = false,
    ) {
        // Started undispatched so the lock is requested in call order.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                // UNDISPATCHED start runs on the caller's thread until the first suspension, so
                // the database work is moved to IO explicitly.
                withContext(Dispatchers.IO) {
                    runEnqueueSync(userId, entityType, entityId, operation, payload, goalCurrentAmount, reactivate)
                }
            }
        }
    }

    fun notifyDataChanged() {
        _syncUpdates.tryEmit(Unit)
    }

    /** Pushes the queue only (no pull, no [syncUpdates]); for loads that pull by themselves. */
    suspend fun processQueue(): Result<Unit> {
        // The user id is not checked here; syncNow, by contrast, rejects ids ≤ 0.
        val userId = tokenStorage.getUserId()
        // The lock is held only for the push. The count refresh after it runs unlocked.
        val error = mutex.withLock { push(userId) }
        updatePendingCount()
        // Per-item API errors are recorded on their queue rows and do not fail this call. Only the
        // network failure that stopped push produces an error result.
        return if (error == null) Result.success(Unit) else Result.error(error)
    }

    /** Pushes the queue, then pulls everything; true on success. */
    suspend fun syncNow(): Boolean {
        val userId = tokenStorage.getUserId()
        // Without a valid user, returns false without changing any state flow.
        if (userId <= 0L) return false
        val ok = mutex.withLock {
            _isSyncing.value = true
            _lastSyncError.value = null
            try {
                // A network failure from push is rethrown here, so pull is skipped and the failure
                // lands in lastSyncError.
                push(userId)?.let { throw it }
                pull(userId)
                // The success time is stored only after both the push and the full pull have
                // completed.
                syncStateStorage.setLastSuccessfulSyncAt(userId, nowIso())
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _lastSyncError.value = e.message ?: e::class.simpleName
                false
            } finally {
                // Runs on cancellation too, so isSyncing cannot stay stuck at true.
                _isSyncing.value = false
            }
        }
        updatePendingCount()
        // Observers are signalled only after a successful sync. A failed sync leaves them
        // untouched.
        if (ok) notifyDataChanged()
        return ok
    }

    // Reads the DAO and storage synchronously, so callers run it off the main thread: on the IO
    // scope or inside IO contexts.
    internal fun updatePendingCount() {
        val userId = tokenStorage.getUserId()
        _pendingCount.value = if (userId > 0L) queueDao.countPending(userId) else 0L
        // Read even when the user id is not positive.
        _lastSuccessfulSyncAt.value = syncStateStorage.getLastSuccessfulSyncAt(userId)
    }

    /** A short debounce gathers a burst of changes into one push. */
    internal fun scheduleProcessQueue() {
        // While the server is unreachable nothing is scheduled; the queued items wait for a later
        // push or syncNow.
        if (!serverLinkState.isReachable.value) return
        // Restarting the timer on each call means three changes 100 ms apart produce one push 300
        // ms after the last of them.
        scheduledPush?.cancel()
        scheduledPush = scope.launch {
            delay(300)
            // The push runs in its own child job, so a later cancel of scheduledPush stops only
            // the wait and not a push already under way.
            scope.launch { processQueue() }
        }
    }

    // Returns null for an unknown type or a missing row. push and the queue coordinator both rely
    // on this stamp to detect rows edited after they were queued.
    internal fun getEntityUpdatedAt(entityType: String, entityId: Long): String? = when (entityType) {
        EntityType.CATEGORY.value -> categoryDao.getById(entityId)?.updatedAt
        EntityType.INCOME_SOURCE.value -> incomeSourceDao.getById(entityId)?.updatedAt
        EntityType.MONTH.value -> monthDao.getById(entityId)?.updatedAt
        EntityType.INCOME.value -> incomeDao.getById(entityId)?.updatedAt
        EntityType.EXPENSE.value -> expenseDao.getById(entityId)?.updatedAt
        EntityType.BUDGET.value -> budgetDao.getById(entityId)?.updatedAt
        EntityType.SAVINGS_GOAL.value -> savingsGoalDao.getById(entityId)?.updatedAt
        EntityType.SAVINGS_TRANSACTION.value -> txDao.getById(entityId)?.updatedAt
        EntityType.PLANNED_OVERRIDE.value -> plannedOverrideDao.getById(entityId)?.updatedAt
        else -> null
    }

    // A random UUID that serves as the idempotency key for create calls.
    internal fun generateOperationId(): String = UUID.randomUUID().toString()

    /** Pushes pending items oldest first; returns the network failure that stopped it, if any. */
    private suspend fun push(userId: Long): Exception? {
        val items = queueDao.getPending(userId)
        for ((index, item) in items.withIndex()) {
            // True when any later pending item targets the same entity; this check goes through
            // every remaining item for each item.
            val hasLaterItem = items.drop(index + 1).any { it.entityType == item.entityType && it.entityId == item.entityId }
            val current = getEntityUpdatedAt(item.entityType, item.entityId)
            if (shouldSkipOutdatedQueueItem(item.operation, item.payload, current, hasLaterItem)) {
                queueDao.deleteById(item.id)
                continue
            }
            try {
                // A false result leaves the item queued without a retry mark, so it is tried again
                // on the next push once its dependency exists on the server.
                if (pushItem(item)) queueDao.deleteById(item.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                when {
                    // Only UPDATE removes the local row. A DELETE whose record is already gone is
                    // simply dequeued. An INSERT that gets not-found falls through to the retry
                    // branch.
                    e.code == ApiException.CODE_RECORD_NOT_FOUND && item.operation != SyncOperation.INSERT.value -> {
                        // Gone on the server: an update of it cannot land, so the local row goes too.
                        if (item.operation == SyncOperation.UPDATE.value) deleteLocal(item.entityType, item.entityId)
                        queueDao.deleteById(item.id)
                    }
                    // The item stays queued under a new operation id, so its next attempt sends a
                    // fresh key.
                    e.code == ApiException.CODE_IDEMPOTENCY_KEY_REUSED ->
                        queue.renewOperationId(item.id, item.operation, item.payload)
                    else -> {
                        // The item stays queued with its retry count raised, and the loop moves on
                        // to the next item.
                        queueDao.incrementRetry(item.id, nowIso(), e.message)
                        _lastSyncError.value = e.message
                    }
                }
            } catch (e: Exception) {
                _lastSyncError.value = e.message ?: e::class.simpleName
                // Without the server the rest waits for the next push.
                if (e is IOException || !serverLinkState.isReachable.value) return e
                queueDao.incrementRetry(item.id, nowIso(), e.message)
            }
        }
        // Null means the loop reached the end, even if some items failed and were marked for
        // retry.
        return null
    }

    /** Sends one item; true when it is done, false when it waits for a row it depends on. */
    private suspend fun pushItem(item: SyncQueueEntity): Boolean {
        // Items without a payload get default metadata.
        val meta = decodeSyncQueuePayloadMetadata(item.payload) ?: SyncQueuePayloadMetadata()
        if (item.operation == SyncOperation.DELETE.value) return pushDelete(item.entityType, meta)
        val id = item.entityId
        // A stored operationId keeps the same idempotency key across retries. Without one, a new
        // key is made for this attempt only.
        val key = meta.operationId ?: generateOperationId()
        // Each branch yields the server id to record. Branches that return early skip markSynced
        // and the dirty-state check below.
        val serverId: String = when (item.entityType) {
            // Months are handled entirely by ensureOnServerChecked, and its result becomes the
            // push result.
            EntityType.MONTH.value -> return monthRepository.ensureOnServerChecked(id)
            EntityType.CATEGORY.value -> {
                // A row deleted locally needs nothing sent, so the item counts as done.
                val r = categoryDao.getById(id) ?: return true
                // Money fields are stored in hundredths and sent as decimals; for example 12345
                // becomes 123.45.
                val request = CategoryRequest(
                    r.name, r.type, r.sortOrder.toInt(), r.isActive.toInt(), r.isFixed.toInt(),
                    r.fixedAmount?.let { it / 100.0 }, r.autoDay?.toInt(), r.requireConfirm.toInt()
                )
                // With a server id the record is updated and keeps that id. Without one a new
                // record is created, and the id returned by the server is recorded.
                r.serverId?.also { apiClient.updateCategory(it.toInt(), request) }
                    ?: apiClient.createCategory(request, key).id.toString()
            }
            EntityType.INCOME_SOURCE.value -> {
                val r = incomeSourceDao.getById(id) ?: return true
                val request = IncomeSourceRequest(
                    r.name, r.sortOrder.toInt(), r.isActive.toInt(), r.isFixed.toInt(), r.fixedAmount?.let { it / 100.0 },
                    r.autoDay?.toInt(), r.requireConfirm.toInt()
                )
                r.serverId?.also { apiClient.updateIncomeSource(it.toInt(), request) }
                    ?: apiClient.createIncomeSource(request, key).id.toString()
            }
            EntityType.EXPENSE.value -> {
                val r = expenseDao.getById(id) ?: return true
                val update = UpdateExpenseRequest(r.amount / 100.0, r.description)
                // A payload of the form "planned:<templateType>:<templateLocalId>" splits into
                // three parts: index 1 is the template type and index 2 the template's local id.
                val planned = meta.payload?.takeIf { it.startsWith("planned:") }?.split(":")
                when {
                    // An existing server expense is updated with its amount and description only.
                    r.serverId != null -> r.serverId.also { apiClient.updateExpense(it.toInt(), update) }
                    planned != null -> {
                        // A null result means the month or template has no server id yet, so the
                        // item waits.
                        val created = confirmPlanned(r.monthId, planned[1], planned[2].toLong()) ?: return false
                        // Edited before it reached the server: the confirmed record takes the edit.
                        if (r.updatedAt != r.createdAt) apiClient.updateExpense(created.toInt(), update)
                        created
                    }
                    else -> {
                        // A new expense waits until both its month and its category have server
                        // ids.
                        val month = serverMonthId(r.monthId) ?: return false
                        val category = categoryDao.getById(r.categoryId)?.serverId ?: return false
                        apiClient.createExpense(
                            ExpenseRequest(month, category.toInt(), r.amount / 100.0, r.date, r.description), key
                        ).id.toString()
                    }
                }
            }
            EntityType.INCOME.value -> {
                val r = incomeDao.getById(id) ?: return true
                val planned = meta.payload?.takeIf { it.startsWith("planned:") }?.split(":")
                // Month and source are resolved before the branch, so even an update to an income
                // already on the server waits until both have server ids.
                val month = serverMonthId(r.monthId) ?: return false
                val source = incomeSourceDao.getById(r.incomeSourceId)?.serverId ?: return false
                val request = IncomeRequest(month, source.toInt(), r.amount / 100.0, r.date, r.description)
                when {
                    r.serverId != null -> r.serverId.also { apiClient.updateIncome(it.toInt(), request) }
                    planned != null -> {
                        val created = confirmPlanned(r.monthId, planned[1], planned[2].toLong()) ?: return false
                        if (r.updatedAt != r.createdAt) apiClient.updateIncome(created.toInt(), request)
                        created
                    }
                    else -> apiClient.createIncome(request, key).id.toString()
                }
            }
            EntityType.BUDGET.value -> {
                val r = budgetDao.getById(id) ?: return true
                val month = serverMonthId(r.monthId) ?: return false
                val category = categoryDao.getById(r.categoryId)?.serverId ?: return false
                // One set call covers both the first push and later changes. The limit is sent
                // without the division by 100 used for the expense and income amounts above.
                apiClient.setBudget(BudgetRequest(month, category.toInt(), r.limitAmount.toDouble())).id.toString()
            }
            EntityType.SAVINGS_GOAL.value -> {
                val r = savingsGoalDao.getById(id) ?: return true
                // The target amount is sent without the division by 100 used for the expense and
                // income amounts.
                val request = SavingsGoalRequest(r.name, r.targetAmount.toDouble(), r.color, r.icon, r.targetDate)
                r.serverId?.also { apiClient.updateSavingsGoal(it.toInt(), request) }
                    ?: apiClient.createSavingsGoal(request, key).id.toString()
            }
            EntityType.SAVINGS_TRANSACTION.value -> {
                val r = txDao.getById(id) ?: return true
                // A transaction that already has a server id is not sent again; it is only marked
                // synced.
                r.serverId ?: run {
                    val goal = savingsGoalDao.getById(r.savingsGoalId)?.serverId ?: return false
                    // A transaction without a month is sent with a null month. One whose month
                    // cannot reach the server ends pushItem with false.
                    val month = r.monthId?.let { serverMonthId(it) ?: return false }
                    apiClient.createSavingsTransaction(
                        SavingsTransactionRequest(goal.toInt(), month, r.amount.toDouble(), r.type, r.description, r.date), key
                    ).id.toString()
                }
            }
            // Overrides are keyed by month, template type and template, and markSynced ignores the
            // server id for them, so an empty string is passed.
            EntityType.PLANNED_OVERRIDE.value -> {
                val r = plannedOverrideDao.getById(id) ?: return true
                val month = serverMonthId(r.monthId) ?: return false
                val template = templateServerId(r.templateType, r.templateId) ?: return false
                apiClient.setPlannedOverride(
                    month, r.templateType, template,
                    PlannedOverrideRequest(r.isSkipped.toInt(), r.overrideAmount?.let { it / 100.0 }, r.overrideDay?.toInt())
                )
                ""
            }
            else -> return true
        }
        markSynced(item.entityType, id, serverId)
        // Reads the row's stamp again after markSynced, so an edit made while the request was in
        // flight puts the row back to pending.
        if (shouldPreserveDirtyStateAfterSuccessfulSync(item.operation, item.payload, getEntityUpdatedAt(item.entityType, id))) {
            keepPending(item.entityType, id)
        }
        return true
    }

    private suspend fun pushDelete(entityType: String, meta: SyncQueuePayloadMetadata): Boolean {
        // The delete payload is the plain string form that the metadata decoder wraps as its
        // payload field.
        if (entityType == EntityType.PLANNED_OVERRIDE.value) {
            // Payload "<templateType>:<templateLocalId>:<monthLocalId>"
            val parts = meta.payload?.split(":")?.takeIf { it.size == 3 } ?: return true
            val month = monthDao.getById(parts[2].toLong())?.serverId?.toInt() ?: return true
            val template = templateServerId(parts[0], parts[1].toLong()) ?: return true
            apiClient.resetPlannedOverride(month, parts[0], template)
            return true
        }
        // A record that never received a server id has nothing to delete remotely, so the item
        // counts as done.
        val serverId = meta.deleteServerId?.toIntOrNull() ?: return true
        // Types not listed here, such as month, budget and savings transaction, send no request
        // but are still dequeued.
        when (entityType) {
            EntityType.EXPENSE.value -> apiClient.deleteExpense(serverId)
            EntityType.INCOME.value -> apiClient.deleteIncome(serverId)
            EntityType.CATEGORY.value -> apiClient.deleteCategory(serverId)
            EntityType.INCOME_SOURCE.value -> apiClient.deleteIncomeSource(serverId)
            EntityType.SAVINGS_GOAL.value -> apiClient.deleteSavingsGoal(serverId)
        }
        return true
    }

    // Returns the month's server id only when ensureOnServerChecked reports success. It returns
    // null otherwise, or when the stored id is not numeric.
    private suspend fun serverMonthId(localMonthId: Long): Int? =
        if (monthRepository.ensureOnServerChecked(localMonthId)) monthDao.getById(localMonthId)?.serverId?.toIntOrNull() else null

    // Any template type other than category is looked up as an income source.
    private fun templateServerId(templateType: String, templateLocalId: Long): Int? =
        if (templateType == EntityType.CATEGORY.value) categoryDao.getById(templateLocalId)?.serverId?.toIntOrNull()
        else incomeSourceDao.getById(templateLocalId)?.serverId?.toIntOrNull()

    /** The server id of the record confirming the template, or null while the month or template is not on the server. */
    private suspend fun confirmPlanned(localMonthId: Long, templateType: String, templateLocalId: Long): String? {
        val month = serverMonthId(localMonthId) ?: return null
        val template = templateServerId(templateType, templateLocalId) ?: return null
        // A response without createdRecordId also gives null, so the queue item waits.
        return apiClient.confirmPlanned(month, templateType, template).createdRecordId?.toString()
    }

    // Months have no branch here; pushItem returns from the month branch before reaching this
    // call.
    private fun markSynced(entityType: String, id: Long, serverId: String) {
        when (entityType) {
            EntityType.CATEGORY.value -> categoryDao.markSynced(id, serverId)
            EntityType.INCOME_SOURCE.value -> incomeSourceDao.markSynced(id, serverId)
            EntityType.EXPENSE.value -> expenseDao.markSynced(id, serverId)
            EntityType.INCOME.value -> incomeDao.markSynced(id, serverId)
            EntityType.BUDGET.value -> budgetDao.markSynced(id, serverId)
            EntityType.SAVINGS_GOAL.value -> savingsGoalDao.markSynced(id, serverId)
            EntityType.SAVINGS_TRANSACTION.value -> txDao.markSynced(id, serverId)
            EntityType.PLANNED_OVERRIDE.value -> plannedOverrideDao.markSynced(id)
        }
    }

    /** The row changed while it was pushed: it keeps its new server id but stays pending for the next push. */
    private fun keepPending(entityType: String, id: Long) {
        // Each row is rewritten with its own current fields, including updatedAt and server id,
        // and only its status changes to PENDING. Unknown types and missing rows are left alone.
        val p = SyncStatus.PENDING.value
        when (entityType) {
            EntityType.CATEGORY.value -> categoryDao.getById(id)?.run {
                categoryDao.update(id, name, type, icon, color, sortOrder, isActive, isFixed, fixedAmount, autoDay, requireConfirm, updatedAt, serverId, p)
            }
            EntityType.INCOME_SOURCE.value -> incomeSourceDao.getById(id)?.run {
                incomeSourceDao.update(id, name, sortOrder, isActive, isFixed, fixedAmount, autoDay, requireConfirm, serverId, p, updatedAt)
            }
            EntityType.EXPENSE.value -> expenseDao.getById(id)?.run { expenseDao.update(id, categoryId, amount, description, date, updatedAt, p) }
            EntityType.INCOME.value -> incomeDao.getById(id)?.run { incomeDao.update(id, incomeSourceId, amount, description, date, updatedAt, p) }
            EntityType.BUDGET.value -> budgetDao.getById(id)?.run { budgetDao.update(id, limitAmount, updatedAt, p) }
            EntityType.SAVINGS_GOAL.value -> savingsGoalDao.getById(id)?.run {
                savingsGoalDao.update(id, name, targetAmount, currentAmount, color, icon, targetDate, isAchieved, updatedAt, p)
            }
            EntityType.SAVINGS_TRANSACTION.value -> txDao.getById(id)?.run {
                txDao.update(id, savingsGoalId, monthId, amount, type, description, date, updatedAt, p)
            }
            EntityType.PLANNED_OVERRIDE.value -> plannedOverrideDao.getById(id)?.run {
                plannedOverrideDao.upsert(userId, templateType, templateId, monthId, overrideAmount, overrideDay, isSkipped, updatedAt, p)
            }
        }
    }

    // Deletes by local id. Types without a branch are ignored.
    private fun deleteLocal(entityType: String, id: Long) {
        when (entityType) {
            EntityType.CATEGORY.value -> categoryDao.deleteById(id)
            EntityType.INCOME_SOURCE.value -> incomeSourceDao.deleteById(id)
            EntityType.MONTH.value -> monthDao.deleteById(id)
            EntityType.EXPENSE.value -> expenseDao.deleteById(id)
            EntityType.INCOME.value -> incomeDao.deleteById(id)
            EntityType.BUDGET.value -> budgetDao.deleteById(id)
            EntityType.SAVINGS_GOAL.value -> savingsGoalDao.deleteById(id)
            EntityType.SAVINGS_TRANSACTION.value -> txDao.deleteById(id)
            EntityType.PLANNED_OVERRIDE.value -> plannedOverrideDao.deleteById(id)
        }
    }

    /** Deletions first: a month deleted on the server (by a restore) is gone before its records are asked for. */
    private suspend fun pull(userId: Long) {
        pullDeletedRecords(userId)
        // Categories and income sources are pulled before months. Months are pulled before the
        // per-month records, and orThrow stops the pull at the first failing repository.
        categoryRepository.syncWithServer(userId).orThrow()
        incomeSourceRepository.syncWithServer(userId).orThrow()
        monthRepository.syncWithServer(userId).orThrow()
        savingsGoalRepository.syncWithServer(userId).orThrow()
        txRepository.syncWithServer(userId).orThrow()
        // Months are read after the month sync, so months that sync just added get their records
        // pulled in the same pass.
        for (month in monthDao.getAllByUser(userId)) {
            expenseRepository.syncWithServer(userId, month.id).orThrow()
            incomeRepository.syncWithServer(userId, month.id).orThrow()
            budgetRepository.syncWithServer(userId, month.id).orThrow()
            plannedRepository.syncWithServer(userId, month.id).orThrow()
        }
    }

    /** Deletions made elsewhere, children first; one whose local row still has a pending change waits. */
    private suspend fun pullDeletedRecords(userId: Long) {
        val since = syncStateStorage.getDeletedCursor(userId)
        // Sorted by priority first and then by deletedAt. A child expense deleted after its month
        // is therefore still removed before that month.
        val records = apiClient.getDeletedRecords(since)
            .sortedWith(DeletedRecordDeletedAtComparator(DeletedRecordPriorityComparator(DELETED_RECORD_PRIORITY)))
        // filterNot runs applyDeletion as a side effect and keeps only the records that had to
        // wait.
        val deferred = records.filterNot { applyDeletion(userId, it) }
        val cursor = nextDeletedRecordsCursor(since, records.map { it.deletedAt }, deferred.map { it.deletedAt })
        // Stays null when there was no cursor before and nothing was fetched.
        syncStateStorage.setDeletedCursor(userId, cursor)
    }

    /** False when the local row has a pending change and the deletion must wait. */
    private fun applyDeletion(userId: Long, record: DeletedRecord): Boolean {
        // Local rows store the server id as a string, so the numeric id is converted before the
        // lookup.
        val serverId = record.entityId.toString()
        // Types without a branch, planned overrides among them, yield null and are treated as
        // applied.
        val (id, status) = when (record.entityType) {
            EntityType.CATEGORY.value -> categoryDao.getByServerId(userId, serverId)?.let { it.id to it.syncStatus }
            EntityType.INCOME_SOURCE.value -> incomeSourceDao.getByServerId(userId, serverId)?.let { it.id to it.syncStatus }
            EntityType.MONTH.value -> monthDao.getByServerId(userId, serverId)?.let { it.id to it.syncStatus }
            EntityType.EXPENSE.value -> expenseDao.getByServerId(userId, serverId)?.let { it.id to it.syncStatus }
            EntityType.INCOME.value -> incomeDao.getByServerId(userId, serverId)?.let { it.id to it.syncStatus }
            EntityType.BUDGET.value -> budgetDao.getByServerId(userId, serverId)?.let { it.id to it.syncStatus }
            EntityType.SAVINGS_GOAL.value -> savingsGoalDao.getByServerId(userId, serverId)?.let { it.id to it.syncStatus }
            EntityType.SAVINGS_TRANSACTION.value -> txDao.getByServerId(userId, serverId)?.let { it.id to it.syncStatus }
            else -> null
        } ?: return true
        // A pending local change blocks the deletion. The cursor stays below this record so it is
        // fetched again later.
        if (status == SyncStatus.PENDING.value) return false
        deleteLocal(record.entityType, id)
        return true
    }

    private fun Result<*>.orThrow() {
        // Rethrows the stored failure so that pull aborts and syncNow records the error.
        exceptionOrNull()?.let { throw it }
    }
}

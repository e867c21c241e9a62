/*
 * Builds a month's planned operations from fixed expense categories and fixed active income
 * sources, with per-month overrides, and turns due ones into real expense or income rows. items
 * joins each template with its override and its auto-created mark. apply checks that mark under
 * applyMutex before writing anything, so a template is not applied twice for a month through it.
 * skip, override and reset edit the override row and queue it. syncWithServer replaces the month's
 * synced overrides with the server's state and adds applied marks, unless local overrides are
 * pending. The two getAutoApplied methods pick out records that have not been pushed yet by
 * matching the created_at stamp apply shares between them.
 */
package ru.jalretec.finkeeper.data.repository.planned

import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.local.dao.AutoCreatedDao
import ru.jalretec.finkeeper.data.local.dao.CategoryDao
import ru.jalretec.finkeeper.data.local.dao.ExpenseDao
import ru.jalretec.finkeeper.data.local.dao.IncomeDao
import ru.jalretec.finkeeper.data.local.dao.IncomeSourceDao
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.local.dao.MonthEntity
import ru.jalretec.finkeeper.data.local.dao.PlannedOverrideDao
import ru.jalretec.finkeeper.data.local.dao.nowIso
import ru.jalretec.finkeeper.data.local.model.EntityType
import ru.jalretec.finkeeper.data.local.model.SyncOperation
import ru.jalretec.finkeeper.data.local.model.SyncStatus
import ru.jalretec.finkeeper.data.model.PlannedItem
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.month.resultOf

private const val TEMPLATE_CATEGORY = "category"
private const val TEMPLATE_INCOME_SOURCE = "income_source"

/**
 * Planned operations of fixed categories and income sources. Amounts of templates and overrides
 * are stored in hundredths; so are the created expenses and incomes.
 */
class PlannedRepository(
    private val categoryDao: CategoryDao,
    private val incomeSourceDao: IncomeSourceDao,
    private val monthDao: MonthDao,
    private val overrideDao: PlannedOverrideDao,
    private val autoCreatedDao: AutoCreatedDao,
    private val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
) : KoinComponent {
    internal val syncManager: SyncManager by inject()
    /**
     * Injected from Koin rather than passed in the constructor.
     */
    private val expenseDao: ExpenseDao by inject()
    private val incomeDao: IncomeDao by inject()
    internal val currentUserId: Long get() = tokenStorage.getUserId()
    /**
     * Serialises apply, so two calls cannot both find a template unapplied and create two records.
     */
    private val applyMutex = Mutex()

    /**
     * A fixed category or income source in one shape. The amount is in hundredths and may be null.
     */
    private class Template(
        val type: String, val id: Long, val name: String, val amount: Long?, val day: Long?, val requireConfirm: Long,
        val createdAt: String,
    )

    /**
     * Categories come first, then income sources, each kept only when isFixed is 1.
     */
    private fun templates(userId: Long): List<Template> =
        categoryDao.getExpenseCategories(userId).filter { it.isFixed == 1L }
            .map { Template(TEMPLATE_CATEGORY, it.id, it.name, it.fixedAmount, it.autoDay, it.requireConfirm, it.createdAt) } +
            incomeSourceDao.getActive(userId).filter { it.isFixed == 1L }
                .map { Template(TEMPLATE_INCOME_SOURCE, it.id, it.name, it.fixedAmount, it.autoDay, it.requireConfirm, it.createdAt) }

    private fun items(userId: Long, monthLocalId: Long): List<PlannedItem> {
        val overrides = overrideDao.getByMonth(monthLocalId)
        val created = autoCreatedDao.getByMonth(monthLocalId)
        // The override with the same type and id sets the amount and day; without one, the
        // template's values apply.
        return templates(userId).map { t ->
            val o = overrides.firstOrNull { it.templateType == t.type && it.templateId == t.id }
            // The amount falls back to 0 when neither value is set, and 150000 hundredths gives
            // 1500.0. Skipped comes from the override alone and confirmed from an auto-created
            // mark. An override that only skips does not count as overridden.
            PlannedItem(
                templateType = t.type,
                templateId = t.id.toInt(),
                name = t.name,
                amount = (o?.overrideAmount ?: t.amount ?: 0L) / 100.0,
                day = (o?.overrideDay ?: t.day)?.toInt(),
                requireConfirm = t.requireConfirm == 1L,
                isSkipped = o?.isSkipped == 1L,
                isConfirmed = created.any { it.templateType == t.type && it.templateId == t.id },
                isOverridden = o != null && (o.overrideAmount != null || o.overrideDay != null)
            )
        }
    }

    /**
     * The month's planned items; pending ones without confirmation whose day has come are applied first, from the
     * month their template was created in on (browsing back does not create past records).
     */
    suspend fun getPlannedItems(userId: Long, monthLocalId: Long): Result<List<PlannedItem>> = resultOf {
        // An unknown month becomes Result.Error.
        val month = monthOf(monthLocalId)
        val current = YearMonth.now()
        val monthYm = YearMonth.of(month.year.toInt(), month.month.toInt())
        // The first seven characters of createdAt are parsed as a yyyy-MM year and month, giving
        // each template's first month.
        val since = templates(userId).associate { (it.type to it.id.toInt()) to YearMonth.parse(it.createdAt.take(7)) }
        val due = items(userId, monthLocalId).filter {
            // An item is due when its month is not before the template's first month, it needs no
            // confirmation, is not skipped, is not yet applied and has a positive amount. It must
            // also be in a past month, or in the current month on or after its day, which is 1
            // when unset. A day-25 item is not due on the 10th of the current month, but it is due
            // in any earlier month from its first month on.
            monthYm >= since.getValue(it.templateType to it.templateId) && !it.requireConfirm && !it.isSkipped && !it.isConfirmed && it.amount > 0 &&
                (monthYm < current || monthYm == current && LocalDate.now().dayOfMonth >= (it.day ?: 1))
        }
        // Applied one by one; apply skips any template that is already applied.
        due.forEach { apply(userId, month, it) }
        // Read again, so the items just applied come back as confirmed.
        items(userId, monthLocalId)
    }

    suspend fun confirm(userId: Long, monthLocalId: Long, templateType: String, templateId: Int): Result<Unit> = resultOf {
        val month = monthOf(monthLocalId)
        // Confirming does not check requireConfirm, the skip flag or the day. Only an already
        // applied template is refused, inside apply.
        val item = items(userId, monthLocalId).firstOrNull { it.templateType == templateType && it.templateId == templateId }
            ?: throw NoSuchElementException("Шаблон не найден")
        apply(userId, month, item)
    }

    suspend fun skip(userId: Long, monthLocalId: Long, templateType: String, templateId: Int): Result<Unit> = resultOf {
        val o = overrideDao.get(userId, templateType, templateId.toLong(), monthLocalId)
        // Keeps the current amount and day overrides and sets the skip flag to 1.
        saveOverride(userId, monthLocalId, templateType, templateId, o?.overrideAmount, o?.overrideDay, 1L)
    }

    /** A null amount or day keeps the current override of that field, as the server does. */
    suspend fun override(
        userId: Long,
        monthLocalId: Long,
        templateType: String,
        templateId: Int,
        amount: Double?,
        day: Int?
    ): Result<Unit> = resultOf {
        val o = overrideDao.get(userId, templateType, templateId.toLong(), monthLocalId)
        // The amount is rounded to hundredths, so 12.34 becomes 1234. The skip flag is kept, and
        // it is 0 for a new override.
        saveOverride(
            userId, monthLocalId, templateType, templateId,
            amount?.let { Math.round(it * 100) } ?: o?.overrideAmount, day?.toLong() ?: o?.overrideDay, o?.isSkipped ?: 0L
        )
    }

    suspend fun reset(userId: Long, monthLocalId: Long, templateType: String, templateId: Int): Result<Unit> = resultOf {
        // Without an override there is nothing to delete, and the call succeeds.
        val o = overrideDao.get(userId, templateType, templateId.toLong(), monthLocalId) ?: return@resultOf
        overrideDao.deleteById(o.id)
        // The row is already gone locally, so the DELETE payload carries the template type,
        // template id and local month id.
        syncManager.enqueueSync(
            userId, EntityType.PLANNED_OVERRIDE.value, o.id, SyncOperation.DELETE.value,
            "$templateType:$templateId:$monthLocalId"
        )
    }

    /** Expenses applied from templates in this month that have not reached the server yet. */
    suspend fun getAutoAppliedExpenseIds(monthLocalId: Long): Set<Int> {
        // Only marks of category templates are used. They are matched to expenses by template id
        // as category id and by an identical created_at.
        val created = autoCreatedDao.getByMonth(monthLocalId).filter { it.templateType == TEMPLATE_CATEGORY }
        // Only PENDING expenses count, so an expense drops out of the set once its status changes.
        return expenseDao.getByMonth(monthLocalId).filter { e ->
            e.syncStatus == SyncStatus.PENDING.value &&
                created.any { it.templateId == e.categoryId && it.createdAt == e.createdAt }
        }.map { it.id.toInt() }.toSet()
    }

    /** Pulls overrides and applied templates of the month, unless local overrides still wait to be pushed. */
    suspend fun syncWithServer(userId: Long, monthLocalId: Long): Result<Unit> = resultOf {
        // Needs the month's server id; without it nothing is pulled.
        val serverMonthId = monthDao.getById(monthLocalId)?.serverId?.toIntOrNull() ?: return@resultOf
        // Pulling now could delete or overwrite overrides that have not been pushed yet.
        if (overrideDao.getByMonth(monthLocalId).any { it.syncStatus == SyncStatus.PENDING.value }) return@resultOf
        val state = apiClient.getPlannedState(serverMonthId)
        val kept = mutableSetOf<Long>()
        for (dto in state.overrides) {
            // Overrides for templates with no local row linked to that server id are skipped.
            val templateId = localTemplateId(userId, dto.templateType, dto.templateId) ?: continue
            val local = overrideDao.get(userId, dto.templateType, templateId, monthLocalId)
            // A pending row is kept as it is and protected from the cleanup below.
            if (local?.syncStatus == SyncStatus.PENDING.value) {
                kept += local.id
                continue
            }
            // Server amounts become hundredths, and the id upsert returns marks the row as kept.
            kept += overrideDao.upsert(
                userId, dto.templateType, templateId, monthLocalId, dto.overrideAmount?.let { Math.round(it * 100) },
                dto.overrideDay?.toLong(), dto.isSkipped.toLong(), dto.updatedAt ?: nowIso(), SyncStatus.SYNCED.value
            )
        }
        // Synced overrides the server no longer returns for this month are deleted; pending ones
        // stay.
        overrideDao.getByMonth(monthLocalId)
            .filter { it.id !in kept && it.syncStatus != SyncStatus.PENDING.value }
            .forEach { overrideDao.deleteById(it.id) }
        for (dto in state.autoCreated) {
            val templateId = localTemplateId(userId, dto.templateType, dto.templateId) ?: continue
            // Marks the template as applied for the month, stamped with the current time and not
            // with any record's created_at.
            autoCreatedDao.insert(userId, dto.templateType, templateId, monthLocalId, dto.createdRecordType, nowIso())
        }
    }

    /**
     * Any type other than the category type is looked up among income sources.
     */
    private fun localTemplateId(userId: Long, templateType: String, serverId: Int): Long? =
        if (templateType == TEMPLATE_CATEGORY) categoryDao.getByServerId(userId, serverId.toString())?.id
        else incomeSourceDao.getByServerId(userId, serverId.toString())?.id

    private fun monthOf(monthLocalId: Long): MonthEntity =
        monthDao.getById(monthLocalId) ?: throw NoSuchElementException("Месяц не найден")

    private fun saveOverride(
        userId: Long, monthLocalId: Long, templateType: String, templateId: Int, amount: Long?, day: Long?, skipped: Long
    ) {
        // Every local edit leaves the override PENDING, which also stops syncWithServer from
        // pulling this month until it is pushed.
        val id = overrideDao.upsert(
            userId, templateType, templateId.toLong(), monthLocalId, amount, day, skipped, nowIso(), SyncStatus.PENDING.value
        )
        syncManager.enqueueSync(userId, EntityType.PLANNED_OVERRIDE.value, id, SyncOperation.UPDATE.value)
    }

    /**
     * Writes the expense or income of [item] and its auto_created_records row (both stamped with the
     * same created_at, which getAutoAppliedExpenseIds relies on) and queues the insert; a template
     * already applied for the month is left alone.
     */
    private suspend fun apply(userId: Long, month: MonthEntity, item: PlannedItem) = applyMutex.withLock {
        val templateId = item.templateId.toLong()
        // Done under applyMutex, so this check and the inserts below act as one step.
        if (autoCreatedDao.exists(userId, item.templateType, templateId, month.id)) return@withLock
        val first = LocalDate.of(month.year.toInt(), month.month.toInt(), 1)
        // The day is clamped to the month: day 31 in a 30-day month gives the 30th, and a null day
        // gives the 1st.
        val date = first.withDayOfMonth((item.day ?: 1).coerceIn(1, first.lengthOfMonth())).toString()
        // One timestamp is used for both rows, and the getAutoApplied methods match on it.
        val now = nowIso()
        val isExpense = item.templateType == TEMPLATE_CATEGORY
        // Back to hundredths: 1500.0 gives 150000.
        val amount = Math.round(item.amount * 100)
        // Written before the record, so the template already counts as applied for this month.
        autoCreatedDao.insert(userId, item.templateType, templateId, month.id, if (isExpense) "expense" else "income", now)
        val recordId = if (isExpense) {
            // The template id becomes the expense's category id. The record has no description and
            // no server id, and starts as PENDING.
            expenseDao.insertAndReturn(
                userId, month.id, templateId, amount, null, date, now, now, null, SyncStatus.PENDING.value, 0L
            )
        } else {
            // The template id becomes the income's source id.
            incomeDao.insertAndReturn(userId, month.id, templateId, amount, null, date, now, now, null, SyncStatus.PENDING.value)
        }
        // The payload names the template type and id.
        syncManager.enqueueSync(
            userId, if (isExpense) EntityType.EXPENSE.value else EntityType.INCOME.value, recordId,
            SyncOperation.INSERT.value, "planned:${item.templateType}:$templateId"
        )
    }

    /** Incomes applied from templates in this month that have not reached the server yet. */
    suspend fun getAutoAppliedIncomeIds(monthLocalId: Long): Set<Int> {
        // Uses the same matching as for expenses, with incomeSourceId as the template id.
        val created = autoCreatedDao.getByMonth(monthLocalId).filter { it.templateType == TEMPLATE_INCOME_SOURCE }
        return incomeDao.getByMonth(monthLocalId).filter { i ->
            i.syncStatus == SyncStatus.PENDING.value &&
                created.any { it.templateId == i.incomeSourceId && it.createdAt == i.createdAt }
        }.map { it.id.toInt() }.toSet()
    }
}

/*
 * Shows one month's expenses grouped by category, incomes, planned items, budget limits and
 * savings for the current user, and applies edits to them. loadData reads the month from local
 * storage and publishes it; a server load then runs a fixed chain of sync steps through
 * ServerPhase and publishes again. Edits go through act, which calls the repository, logs
 * analytics, notifies SyncManager and republishes the month. publishLocalData runs under a mutex
 * and drops its result when the shown month has changed meanwhile, so switching months during a
 * load cannot show another month's rows.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.jalretec.finkeeper.data.analytics.AnalyticsEvents
import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.model.Income
import ru.jalretec.finkeeper.data.model.IncomeSource
import ru.jalretec.finkeeper.data.model.PlannedItem
import ru.jalretec.finkeeper.data.model.UpdateExpenseRequest
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.network.ServerPhase
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.budget.BudgetRepository
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.data.repository.expense.ExpenseRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeSourceRepository
import ru.jalretec.finkeeper.data.repository.mergeReorderedSubset
import ru.jalretec.finkeeper.data.repository.month.MonthData
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.data.repository.planned.PlannedRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsTransactionRepository

/**
 * year and month default to the current month at the moment the state is created. The autoApplied
 * id sets come from plannedRepository for the shown month.
 */
data class MonthViewState(
    val year: Int = YearMonth.now().year,
    val month: Int = YearMonth.now().monthValue,
    val groupedExpenses: List<GroupedExpense> = emptyList(),
    val incomes: List<IncomeWithSource> = emptyList(),
    val incomeSources: List<IncomeSource> = emptyList(),
    val plannedItems: List<PlannedItem> = emptyList(),
    val autoAppliedExpenseIds: Set<Int> = emptySet(),
    val autoAppliedIncomeIds: Set<Int> = emptySet(),
    val totalExpenses: Double = 0.0,
    val totalIncome: Double = 0.0,
    val monthSavings: Double = 0.0,
    val isLoading: Boolean = true,
    val error: String? = null,
)

/**
 * Marks input errors. act shows their message but does not report them to analytics as errors.
 */
private class InputException(message: String) : Exception(message)

class MonthViewModel(
    internal val monthRepository: MonthRepository,
    internal val incomeRepository: IncomeRepository,
    internal val expenseRepository: ExpenseRepository,
    internal val categoryRepository: CategoryRepository,
    internal val budgetRepository: BudgetRepository,
    internal val incomeSourceRepository: IncomeSourceRepository,
    internal val plannedRepository: PlannedRepository,
    private val tokenStorage: TokenStorage,
    private val syncManager: SyncManager,
    private val savingsRepository: SavingsTransactionRepository,
    private val serverLinkState: ServerLinkState,
    private val analyticsTracker: AnalyticsTracker,
) : ViewModel() {
    internal val _state = MutableStateFlow(MonthViewState())
    val state: StateFlow<MonthViewState> = _state.asStateFlow()
    /**
     * Tracks only the latest server load. Local reloads neither set nor cancel it.
     */
    private var loadJob: Job? = null
    /**
     * Serialises publishLocalData so that overlapping loads and actions do not interleave their
     * reads and state writes.
     */
    private val publishMutex = Mutex()

    internal fun getCurrentUserId(): Long = tokenStorage.getUserId()

    init {
        analyticsTracker.logScreen(AnalyticsEvents.Screens.MONTH_VIEW)
        loadData(true)
        // Each sync update starts a local-only reload, which may run alongside a server load.
        viewModelScope.launch { syncManager.syncUpdates.collect { loadData(false) } }
    }

    /** A server load replaces the one before it; local reloads only publish again. */
    fun loadData(fromServer: Boolean): Job = viewModelScope.launch {
        // The new job registers itself before it cancels and waits for the previous one, so a
        // later server load cancels this job in turn. Local loads skip this step and never cancel
        // anything.
        if (fromServer) {
            val previous = loadJob
            loadJob = coroutineContext.job
            previous?.cancelAndJoin()
        }
        try {
            load(fromServer)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            analyticsTracker.logError(e, "month_load")
            _state.update { it.copy(isLoading = false, error = "Не удалось загрузить данные: ${e.message}") }
        }
    }

    fun changeMonth(delta: Int): Job {
        // YearMonth carries over into the year, so month 1 with a delta of -1 becomes month 12 of
        // the previous year.
        val ym = YearMonth.of(_state.value.year, _state.value.month).plusMonths(delta.toLong())
        _state.update { it.copy(year = ym.year, month = ym.monthValue, isLoading = true) }
        return loadData(true)
    }

    /**
     * Reads year and month from state at the time of the call, and creates the local month record
     * if it is missing.
     */
    private suspend fun currentMonth(): MonthData =
        monthRepository.getOrCreateLocalMonth(getCurrentUserId(), _state.value.year, _state.value.month)

    private suspend fun load(fromServer: Boolean) {
        // The steps receive this holder rather than the value, so a step can replace the
        // MonthData, and the final publish then uses the replacement.
        val monthData = Ref.ObjectRef<MonthData?>()
        monthData.element = currentMonth()
        publishLocalData(monthData.element!!)
        // Local reloads end after the first publish.
        if (!fromServer) return
        val phase = ServerPhase(serverLinkState)
        // The chain continues only when the local-id check yields exactly true and the server is
        // still reachable. Null or false leaves the first publish as the result.
        if (phase.step { MonthLocalIdCheckStep(this, monthData)() } != true || !serverLinkState.isReachable.value) return
        // Categories and income sources sync before expenses and incomes, whose rows refer to them
        // through categoryId and incomeSourceId.
        phase.stepResult { CategorySyncStep(this)() }
        phase.stepResult { IncomeSourceSyncStep(this)() }
        phase.stepResult { ExpenseSyncStep(this, monthData)() }
        phase.stepResult { IncomeSyncStep(this, monthData)() }
        phase.stepResult { BudgetSyncStep(this, monthData)() }
        phase.step { PlannedSyncStep(this, monthData)() }
        publishLocalData(monthData.element!!)
    }

    private suspend fun publishLocalData(month: MonthData) = publishMutex.withLock {
        val userId = getCurrentUserId()
        val planned = plannedRepository.getPlannedItems(userId, month.localId).orThrow()
        val categories = categoryRepository.getCategoriesByType("expense", userId).orThrow()
        val sources = incomeSourceRepository.getIncomeSources(userId).orThrow()
        val expenses = expenseRepository.getExpensesByMonth(month.localId).orThrow()
        val incomes = incomeRepository.getIncomesByMonth(month.localId).orThrow()
        // Limits are keyed by category id. A category without a budget gets a limit of 0, which
        // never counts as over budget.
        val limits = budgetRepository.getBudgets(month.localId).orThrow().associate { it.categoryId to it.limitAmount }
        val names = categories.associate { it.id to it.name }
        val byCategory = expenses.groupBy { it.categoryId }
        // Groups cover every expense category plus any category id that appears only on expenses.
        // For example, categories [1, 2] with expenses in 2 and 7 give groups 1 (empty), 2, and 7
        // under the placeholder name.
        val groups = (categories.map { it.id } + byCategory.keys).distinct().map { id ->
            val items = byCategory[id].orEmpty().sortedWith(DateDescendingComparator().thenByDescending { it.id })
            val total = items.sumOf { it.amount }
            val limit = limits[id] ?: 0.0
            // The group is over budget only when a positive limit is exceeded: a limit of 500 with
            // a total of 600 is over, and a limit of 0 never is.
            GroupedExpense(id, names[id] ?: "Удалённая категория", items, total, limit, limit > 0 && total > limit)
        }.sortedWith(CategoryOrderComparator(categories.withIndex().associate { it.value.id to it.index }))
        val sourceNames = sources.associate { it.id to it.name }
        // Incomes are sorted newest date first, and rows on the same date put the higher id first.
        val incomeRows = incomes.sortedWith(compareByDescending<Income> { it.date }.thenByDescending { it.id })
            .map { IncomeWithSource(it.id, sourceNames[it.incomeSourceId] ?: "Удалённый источник", it.amount, it.date) }
        val autoApplied = plannedRepository.getAutoAppliedExpenseIds(month.localId)
        val autoAppliedIncomes = plannedRepository.getAutoAppliedIncomeIds(month.localId)
        val savings = savingsRepository.getMonthSavings(month.localId)
        _state.update {
            // If the user has moved to another month while this ran, the result is dropped and the
            // state is left unchanged.
            if (it.year != month.year || it.month != month.month) it else it.copy(
                groupedExpenses = groups,
                incomes = incomeRows,
                incomeSources = sources,
                plannedItems = planned,
                autoAppliedExpenseIds = autoApplied,
                autoAppliedIncomeIds = autoAppliedIncomes,
                totalExpenses = expenses.sumOf { e -> e.amount },
                totalIncome = incomes.sumOf { i -> i.amount },
                monthSavings = savings,
                isLoading = false,
            )
        }
    }

    fun addExpense(categoryId: Int, amount: String, comment: String) = act(AnalyticsEvents.EXPENSE_ADDED) {
        val value = parseAmount(amount)
        // A blank comment is stored as null. The entry date comes from entryDate, so it always
        // falls within the shown month.
        expenseRepository.createExpense(
            getCurrentUserId(), currentMonth().localId, categoryId.toLong(), value, comment.trim().ifEmpty { null }, entryDate()
        ).orThrow()
    }

    fun addIncome(sourceId: Int, amount: String, comment: String) = act(AnalyticsEvents.INCOME_ADDED) {
        val value = parseAmount(amount)
        incomeRepository.createIncome(
            getCurrentUserId(), currentMonth().localId, sourceId.toLong(), value, comment.trim().ifEmpty { null }, entryDate()
        ).orThrow()
    }

    fun updateExpense(id: Int, amount: String, comment: String) = act(AnalyticsEvents.EXPENSE_UPDATED) {
        // Unlike addExpense, a blank comment is sent as empty text rather than null.
        expenseRepository.updateExpense(id, UpdateExpenseRequest(parseAmount(amount), comment.trim())).orThrow()
    }

    /** The income list shows no comments, so a blank comment keeps the stored one. */
    fun updateIncome(id: Int, amount: String, comment: String) = act(AnalyticsEvents.INCOME_UPDATED) {
        val value = parseAmount(amount)
        // The stored description is looked up among the current month's incomes. If the id is not
        // found there, null is sent.
        val description = comment.trim().ifEmpty {
            incomeRepository.getIncomesByMonth(currentMonth().localId).orThrow().firstOrNull { it.id == id }?.description
        }
        incomeRepository.updateIncome(id, value, description).orThrow()
    }

    fun deleteExpense(id: Int) = act(AnalyticsEvents.EXPENSE_DELETED) { expenseRepository.deleteExpense(id).orThrow() }

    fun deleteIncome(id: Int) = act(AnalyticsEvents.INCOME_DELETED) { incomeRepository.deleteIncome(id).orThrow() }

    /** A limit of 0 removes the category's limit for the month. */
    fun setBudget(categoryId: Int, limit: String) = act(AnalyticsEvents.BUDGET_SET) {
        // zeroAllowed lets 0 pass parseAmount, which the removal rule above depends on.
        budgetRepository.setBudget(getCurrentUserId(), currentMonth().localId, categoryId.toLong(), parseAmount(limit, true)).orThrow()
    }

    fun confirmPlanned(item: PlannedItem) = planned(AnalyticsEvents.PLANNED_CONFIRMED, item) { userId, monthLocalId ->
        plannedRepository.confirm(userId, monthLocalId, item.templateType, item.templateId)
    }

    fun skipPlanned(item: PlannedItem) = planned(AnalyticsEvents.PLANNED_SKIPPED, item) { userId, monthLocalId ->
        plannedRepository.skip(userId, monthLocalId, item.templateType, item.templateId)
    }

    /** A blank field keeps its current value. */
    fun overridePlanned(item: PlannedItem, amount: String, day: String) = planned(AnalyticsEvents.PLANNED_OVERRIDDEN, item) { userId, monthLocalId ->
        val value = amount.takeIf { it.isNotBlank() }?.let { parseAmount(it) }
        // The day must parse to a number from 1 to 31, so "0", "32" or "x" raise InputException.
        // It is not checked against the month's length here.
        val dayValue = day.takeIf { it.isNotBlank() }?.let { d ->
            d.trim().toIntOrNull()?.takeIf { it in 1..31 } ?: throw InputException("Введите день от 1 до 31")
        }
        plannedRepository.override(userId, monthLocalId, item.templateType, item.templateId, value, dayValue)
    }

    fun resetPlanned(item: PlannedItem) = planned(AnalyticsEvents.PLANNED_RESET, item) { userId, monthLocalId ->
        plannedRepository.reset(userId, monthLocalId, item.templateType, item.templateId)
    }

    /** Saves the order of the shown groups as the order of their categories among all categories. */
    fun onReorderExpenseGroups(groups: List<GroupedExpense>) = act(null) {
        // The new order appears in state at once, before it is saved.
        _state.update { it.copy(groupedExpenses = groups) }
        val all = categoryRepository.getAllCategories(getCurrentUserId()).orThrow().map { it.id.toLong() }
        // mergeReorderedSubset fits the shown category ids, in their new order, into the full list
        // of the user's categories. The filter keeps only ids that exist among all categories.
        val order = mergeReorderedSubset(all, groups.map { it.categoryId.toLong() }).filter { it in all }
        categoryRepository.reorderCategories(order.map { it.toInt() }).orThrow()
    }

    fun clearError() = _state.update { it.copy(error = null) }

    private fun planned(
        event: String,
        item: PlannedItem,
        block: suspend (userId: Long, monthLocalId: Long) -> Result<Unit>,
    ) = act(event, mapOf(AnalyticsEvents.Params.TYPE to item.templateType)) {
        // Each planned action uses the current user and the local id of the shown month, and
        // orThrow hands a repository Error to act.
        block(getCurrentUserId(), currentMonth().localId).orThrow()
    }

    /**
     * On success, the event is logged and notifyDataChanged is called; a failure skips both. The
     * current month is republished either way, and a failed publish replaces any error the action
     * set.
     */
    private fun act(event: String?, params: Map<String, Any?> = emptyMap(), block: suspend () -> Unit): Job =
        viewModelScope.launch {
            _state.update { it.copy(error = null) }
            try {
                block()
                event?.let { analyticsTracker.logEvent(it, params) }
                syncManager.notifyDataChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Input errors are shown to the user but not reported to analytics as errors.
                if (e !is InputException) analyticsTracker.logError(e, "month_action")
                _state.update { it.copy(error = e.message ?: "Ошибка") }
            }
            try {
                publishLocalData(currentMonth())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = "Не удалось загрузить данные: ${e.message}") }
            }
        }

    private fun parseAmount(text: String, zeroAllowed: Boolean = false): Double =
        text.replace(',', '.').replace(" ", "").toDoubleOrNull()?.takeIf { it > 0 || zeroAllowed && it == 0.0 }
            ?: throw InputException("Введите сумму")

    /** Today when it falls in the shown month, else the nearest day of that month. */
    private fun entryDate(): String {
        val ym = YearMonth.of(_state.value.year, _state.value.month)
        val today = LocalDate.now()
        // For a shown month earlier than today's month, the result is its last day. For a later
        // month, it is the first day.
        return when {
            ym == YearMonth.from(today) -> today
            ym.isBefore(YearMonth.from(today)) -> ym.atEndOfMonth()
            else -> ym.atDay(1)
        }.toString()
    }
}

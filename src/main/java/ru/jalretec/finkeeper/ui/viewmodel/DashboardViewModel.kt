/*
 * Builds the dashboard figures for one selected month and publishes them through a single state
 * flow. Each load first shows totals computed from local repositories. It then lets
 * ServerPhase.runLoadPhase call back into the internal sync and fetch methods here, and publishes
 * again with server figures where they came back and local ones otherwise. Loads are chained
 * through loadJob: each new one cancels and waits for the previous one, so one load writes the
 * state at a time. publish drops its result if the selected month changed in the meantime.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.YearMonth
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalretec.finkeeper.data.model.MonthSummary
import ru.jalretec.finkeeper.data.model.TrendItem
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.network.ServerPhase
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.budget.BudgetRepository
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.data.repository.expense.ExpenseRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeRepository
import ru.jalretec.finkeeper.data.repository.month.MonthData
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.data.repository.planned.PlannedRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsGoalRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsTransactionRepository

/**
 * Label of the extra breakdown slice that shows money moved to savings in the month.
 */
private const val PIGGY_BANK_CATEGORY_NAME = "Пополнение копилки"

/**
 * UI snapshot of the dashboard; year and month default to the calendar month current when the
 * state object is created.
 */
data class DashboardState(
    val year: Int = YearMonth.now().year,
    val month: Int = YearMonth.now().monthValue,
    val summary: MonthSummary = MonthSummary(),
    val cumulativeBalance: Double = 0.0,
    val trend: List<TrendItem> = emptyList(),
    val expenseBreakdown: List<ExpenseCategoryBreakdown> = emptyList(),
    /** The figures come from local data only (the server did not answer). */
    val isOffline: Boolean = false,
    val isSyncing: Boolean = false,
    val error: String? = null,
)

class DashboardViewModel(
    internal val monthRepository: MonthRepository,
    internal val goalRepository: SavingsGoalRepository,
    internal val expenseRepository: ExpenseRepository,
    internal val incomeRepository: IncomeRepository,
    budgetRepository: BudgetRepository,
    internal val categoryRepository: CategoryRepository,
    internal val plannedRepository: PlannedRepository,
    internal val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
    private val syncManager: SyncManager,
    private val savingsTxRepository: SavingsTransactionRepository,
    private val serverLinkState: ServerLinkState,
) : ViewModel() {
    /**
     * Mutable backing state written by loads and changeMonth; the UI reads it through the
     * read-only state view.
     */
    internal val _state = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = _state.asStateFlow()
    /**
     * Most recently started load; the next startLoad cancels and awaits it before loading again.
     */
    internal var loadJob: Job? = null
    /**
     * When true at the end of a load, the flag is cleared and one more non-refreshing load is
     * started.
     */
    internal var pendingReload = false

    /**
     * Read from tokenStorage on every access, so each query uses the id stored at that moment.
     */
    internal val currentUserId: Long get() = tokenStorage.getUserId()

    /** The server's cumulative balance paired with the local balance of the month when it was fetched. */
    internal data class CumulativeSnapshot(val serverBalance: Double, val localBase: Double)

    /**
     * The first load starts as soon as the view model exists, and sync updates are collected for
     * the whole life of its scope.
     */
    init {
        loadData(false)
        viewModelScope.launch { syncManager.syncUpdates.collect(DashboardSyncUpdatesCollector(this@DashboardViewModel)) }
    }

    /** Loads the selected month; [refreshing] shows the sync indicator meanwhile. */
    fun loadData(refreshing: Boolean): Job = startLoad(refreshing)

    /**
     * Shifts the selected month by delta, crossing year boundaries through YearMonth: January 2024
     * with delta -1 becomes December 2023. A load of the new month follows.
     */
    fun changeMonth(delta: Int): Job {
        val ym = YearMonth.of(_state.value.year, _state.value.month).plusMonths(delta.toLong())
        _state.update { it.copy(year = ym.year, month = ym.monthValue) }
        return startLoad(false)
    }

    /**
     * The previous job is captured before the launch so the new coroutine can cancel and join it;
     * loadJob then points at the new job.
     */
    internal fun startLoad(refreshing: Boolean): Job {
        val previous = loadJob
        return viewModelScope.launch { runStartLoad(previous, refreshing) }.also { loadJob = it }
    }

    /** Local figures first, then the server phase replaces them with the server's where it answers. */
    internal suspend fun loadDataSuspend(): Unit = withContext(Dispatchers.IO) {
        // Year and month are captured once, so both publishes describe the same month even if the
        // selection changes mid-load.
        val year = _state.value.year
        val month = _state.value.month
        try {
            val local = loadLocalMonth(year, month)
            // First publish uses only local figures, and offline follows the current reachability.
            publish(local, localSummary(local.localId), localCumulative(year, month), localTrend(), !serverLinkState.isReachable.value)

            // Result holders for runLoadPhase. Summary, trend and cumulative are read back as
            // nullable, and a null one falls back to the local figure below.
            val ensured = Ref.BooleanRef()
            val monthData = Ref.ObjectRef<MonthData>()
            val summary = Ref.ObjectRef<MonthSummary>()
            val trend = Ref.ObjectRef<List<TrendItem>>()
            val cumulative = Ref.ObjectRef<CumulativeSnapshot>()
            val phase = ServerPhase(serverLinkState)
            phase.runLoadPhase(this@DashboardViewModel, ensured, monthData, summary, trend, cumulative, year, month)

            val serverSummary: MonthSummary? = summary.element
            val snapshot: CumulativeSnapshot? = cumulative.element
            val serverTrend: List<TrendItem>? = trend.element
            val current = monthData.element
            // The cumulative balance is the server's figure shifted by how much this month's local
            // balance changed since it was fetched: server 1000, base 200 and a local balance now
            // of 250 give 1050. An empty server trend also falls back to the local one, and the
            // state counts as offline exactly when no server summary came.
            publish(
                current,
                serverSummary ?: localSummary(current.localId),
                snapshot?.let { it.serverBalance + localMonthBalance(current.localId) - it.localBase }
                    ?: localCumulative(year, month),
                serverTrend?.takeIf { it.isNotEmpty() } ?: localTrend(),
                serverSummary == null,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a superseded load stops instead of being shown as an
            // error.
            throw e
        } catch (e: Exception) {
            // Any other failure only sets the error text, and the figures already shown stay.
            _state.update { it.copy(error = "Не удалось загрузить данные: ${e.message}") }
        }
    }

    private suspend fun publish(
        monthData: MonthData,
        summary: MonthSummary,
        cumulative: Double,
        trend: List<TrendItem>,
        offline: Boolean,
    ) {
        // Category names keyed by id; expenses whose category is not found get an empty name.
        val names = categoryRepository.categoryDao.getAllByUser(currentUserId).associate { it.id.toInt() to it.name }
        // Expense totals per category, plus a savings slice only when summary.savings is positive.
        val amounts = expenseRepository.getExpensesByMonth(monthData.localId).orThrow()
            .groupBy { it.categoryId }
            .map { (id, items) -> (names[id] ?: "") to items.sumOf { it.amount } } +
            listOfNotNull((PIGGY_BANK_CATEGORY_NAME to summary.savings).takeIf { summary.savings > 0 })
        val total = amounts.sumOf { it.second }
        // Percentages are of the total including savings: food 300, transport 100 and savings 100
        // give 60, 20 and 20.
        val breakdown = amounts.map { (name, amount) -> ExpenseCategoryBreakdown(name, amount, amount * 100 / total) }
            .sortedWith(ExpenseBreakdownComparator())
        _state.update {
            // A result for a month that is no longer selected is dropped, and the state is left
            // untouched.
            if (it.year != monthData.year || it.month != monthData.month) it
            else it.copy(
                summary = summary, cumulativeBalance = cumulative, trend = trend, expenseBreakdown = breakdown,
                isOffline = offline, error = null,
            )
        }
    }

    internal suspend fun prepareLoad(): Result<Unit> = monthRepository.syncWithServer(currentUserId)

    internal suspend fun syncPendingChanges(): Result<Unit> = syncManager.processQueue()

    /**
     * Uses the locally stored row of the selected month, or a newly created one.
     */
    internal suspend fun ensureMonthExists(): Boolean =
        ensureMonthOnServer(loadLocalMonth(_state.value.year, _state.value.month))

    internal suspend fun loadLocalMonth(year: Int, month: Int): MonthData =
        monthRepository.getOrCreateLocalMonth(currentUserId, year, month)

    /** Category names for the breakdown; the month row is read again for its server id. */
    internal suspend fun refreshMonth(monthData: Ref.ObjectRef<MonthData>): Result<Unit> {
        val result = syncCategories()
        // The month row is replaced only when it is still found, and the category result is
        // returned whatever this step gives.
        monthRepository.getLocalMonthById(monthData.element.localId)?.let { monthData.element = it }
        return result
    }

    /**
     * Incomes are synced only after expenses succeed; an expense failure is returned without
     * trying incomes.
     */
    internal suspend fun refreshMonthDetails(monthData: Ref.ObjectRef<MonthData>): Result<Unit> {
        val expenses = syncExpenses(monthData.element)
        return if (expenses.isSuccess) syncIncomes(monthData.element) else expenses
    }

    /**
     * Failures to sync goals or savings transactions are thrown through orThrow rather than
     * returned.
     */
    internal suspend fun refreshMonthExtras(monthData: Ref.ObjectRef<MonthData>) {
        syncPlanned(monthData.element)
        syncSavingsGoals().orThrow()
        savingsTxRepository.syncWithServer(currentUserId).orThrow()
    }

    internal suspend fun loadMonthSummary(serverMonthId: Int): MonthSummary = fetchMonthSummaryWithRetry(serverMonthId)

    internal suspend fun loadTrend(): List<TrendItem> = fetchTrend()

    /**
     * Local balance of one month: income minus expenses minus savings.
     */
    internal suspend fun localMonthBalance(monthLocalId: Long): Double =
        localTotals(monthLocalId).let { (income, expenses, savings) -> income - expenses - savings }

    private suspend fun localTotals(monthLocalId: Long) = Triple(
        incomeRepository.getIncomesByMonth(monthLocalId).orThrow().sumOf { it.amount },
        expenseRepository.getExpensesByMonth(monthLocalId).orThrow().sumOf { it.amount },
        savingsTxRepository.getMonthSavings(monthLocalId),
    )

    /**
     * Example: income 1000, expenses 400, savings 100, pending planned expenses 200 and pending
     * planned incomes 50 give a balance of 500, forecast expenses of 600 and a forecast balance of
     * 350.
     */
    private suspend fun localSummary(monthLocalId: Long): MonthSummary {
        val (income, expenses, savings) = localTotals(monthLocalId)
        val pending = plannedRepository.getPlannedItems(currentUserId, monthLocalId).orThrow()
            .filter { !it.isSkipped && !it.isConfirmed }
        // Skipped and confirmed planned items are excluded, and templateType decides whether an
        // item counts as an expense or an income.
        val plannedExpenses = pending.filter { it.templateType == "category" }.sumOf { it.amount }
        val plannedIncomes = pending.filter { it.templateType == "income_source" }.sumOf { it.amount }
        val forecastExpenses = expenses + plannedExpenses
        return MonthSummary(
            income, expenses, savings, income - expenses - savings, plannedExpenses, plannedIncomes,
            forecastExpenses, income + plannedIncomes - forecastExpenses - savings,
        )
    }

    private fun localMonths() = monthRepository.monthDao.getAllByUser(currentUserId)

    /**
     * Sums the local balance of every stored month of the user up to and including the given one,
     * comparing months as year*12+month.
     */
    private suspend fun localCumulative(year: Int, month: Int): Double =
        localMonths().filter { it.year * 12 + it.month <= year * 12L + month }.sumOf { localMonthBalance(it.id) }

    /** As the server's: the six months up to the newest one with data. */
    private suspend fun localTrend(): List<TrendItem> {
        // Months are keyed as year*12+month-1, so January 2024 is 24288; months whose three totals
        // are all zero are dropped.
        val totals = localMonths().associate { (it.year * 12 + it.month - 1).toInt() to localTotals(it.id) }
            .filterValues { it != Triple(0.0, 0.0, 0.0) }
        val last = totals.keys.maxOrNull() ?: return emptyList()
        // Six consecutive keys ending at last, with missing months filled with zeros. key/12 and
        // key%12+1 recover year and month, so a last key of 24290 (March 2024) starts the range at
        // October 2023.
        return (last - 5..last).map { key ->
            val (income, expenses, savings) = totals[key] ?: Triple(0.0, 0.0, 0.0)
            TrendItem(key / 12, key % 12 + 1, income, expenses, income - expenses - savings)
        }
    }

}

/**
 * Unwraps a repository Result, throwing the stored exception on error so the caller's catch
 * handles it.
 */
internal fun <T> Result<T>.orThrow(): T = when (this) {
    is Result.Success -> data
    is Result.Error -> throw exception
}

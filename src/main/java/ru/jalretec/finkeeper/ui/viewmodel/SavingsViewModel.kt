/*
 * Keeps the savings screen's state in a StateFlow, filling it with goals read from the local goal
 * repository. A server load first pushes the sync queue and pulls goals and transactions, then
 * publishes again. Every user action runs through act: it clears the error, runs the repository
 * call, logs an analytics event, notifies the sync manager, and then republishes the goals whether
 * or not the action failed. Sync updates start local-only reloads. Only server loads are tracked
 * in loadJob, so a newer one cancels an older one and waits for it to finish.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import ru.jalretec.finkeeper.data.analytics.AnalyticsEvents
import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.model.SavingsGoal
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.network.ServerPhase
import ru.jalretec.finkeeper.data.remote.ApiException
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.BlankNameException
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.month.MonthRepository
import ru.jalretec.finkeeper.data.repository.savings.SAVINGS_DEPOSIT
import ru.jalretec.finkeeper.data.repository.savings.SAVINGS_WITHDRAWAL
import ru.jalretec.finkeeper.data.repository.savings.SavingsGoalRepository
import ru.jalretec.finkeeper.data.repository.savings.SavingsTransactionRepository

/**
 * isLoading starts as true so the screen shows loading until the first publish sets it to false;
 * an error leaves the current goals in place.
 */
data class SavingsState(
    val goals: List<SavingsGoal> = emptyList(),
    val isLoading: Boolean = true,
    val error: String? = null,
)

/** Share of the target reached, from 0 to 1. */
val SavingsGoal.progress: Float
    get() = if (targetAmount > 0) (currentAmount / targetAmount).toFloat().coerceIn(0f, 1f) else 1f

class SavingsViewModel(
    private val goalRepository: SavingsGoalRepository,
    private val txRepository: SavingsTransactionRepository,
    private val monthRepository: MonthRepository,
    private val tokenStorage: TokenStorage,
    private val syncManager: SyncManager,
    private val serverLinkState: ServerLinkState,
    private val analyticsTracker: AnalyticsTracker,
) : ViewModel() {
    /**
     * Only this view model and code in its module write to it; the screen reads the read-only
     * state below.
     */
    internal val _state = MutableStateFlow(SavingsState())
    val state: StateFlow<SavingsState> = _state.asStateFlow()
    /**
     * Set only by server loads, so a local-only reload never cancels a server load and is never
     * cancelled by one.
     */
    private var loadJob: Job? = null

    /**
     * Read from token storage on each use, so every call works with whichever user is stored at
     * that moment.
     */
    private val currentUserId: Long get() = tokenStorage.getUserId()

    init {
        analyticsTracker.logScreen(AnalyticsEvents.Screens.SAVINGS)
        loadData(true)
        // This collector runs for the view model's lifetime, and each update republishes from the
        // local store without touching the network.
        viewModelScope.launch { syncManager.syncUpdates.collect { loadData(false) } }
    }

    /** A server load pushes the queue, then pulls goals and transactions; it replaces the one before it. */
    fun loadData(fromServer: Boolean): Job = viewModelScope.launch {
        if (fromServer) {
            val previous = loadJob
            // Registering itself before joining means a third load that starts meanwhile cancels
            // this one, not the already cancelled previous one.
            loadJob = coroutineContext.job
            // Waiting for the old load to finish stops two server syncs from running at once and
            // stops an old publish from landing after the new one.
            previous?.cancelAndJoin()
        }
        try {
            publish()
            // Local-only loads, and server loads while the server is unreachable, end after
            // showing local data.
            if (!fromServer || !serverLinkState.isReachable.value) return@launch
            val phase = ServerPhase(serverLinkState)
            phase.stepResult { syncManager.processQueue() }
            phase.stepResult { goalRepository.syncWithServer(currentUserId) }
            phase.stepResult { txRepository.syncWithServer(currentUserId) }
            publish()
        } catch (e: CancellationException) {
            // Rethrown so a load replaced by a newer one ends quietly instead of showing an error.
            throw e
        } catch (e: Exception) {
            analyticsTracker.logError(e, "savings_load")
            _state.update { it.copy(isLoading = false, error = "Не удалось загрузить данные: ${e.message}") }
        }
    }

    fun createGoal(name: String, target: String) = act(AnalyticsEvents.SAVINGS_GOAL_CREATED) {
        goalRepository.createGoal(currentUserId, name, parseAmount(target)).orThrow()
    }

    fun deposit(goalId: Int, amount: String) = addTransaction(goalId, amount, SAVINGS_DEPOSIT)

    fun withdraw(goalId: Int, amount: String) = addTransaction(goalId, amount, SAVINGS_WITHDRAWAL)

    fun deleteGoal(id: Int) = act(AnalyticsEvents.SAVINGS_GOAL_DELETED) { goalRepository.deleteGoal(id).orThrow() }

    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * For example, on 2024-05-03 the local month (2024, 5) is found or created, and the
     * transaction is dated with the ISO string "2024-05-03".
     */
    private fun addTransaction(goalId: Int, amount: String, type: String) =
        act(AnalyticsEvents.SAVINGS_TX_ADDED, mapOf(AnalyticsEvents.Params.TYPE to type)) {
            val value = parseAmount(amount)
            val today = LocalDate.now()
            val month = monthRepository.getOrCreateLocalMonth(currentUserId, today.year, today.monthValue)
            txRepository.addTransaction(currentUserId, goalId, value, type, month.localId, today.toString()).orThrow()
        }

    /**
     * An Error result is thrown by orThrow and handled by the caller's catch block.
     */
    private suspend fun publish() {
        val goals = goalRepository.getGoals(currentUserId).orThrow()
        _state.update { it.copy(goals = goals, isLoading = false) }
    }

    private fun act(event: String, params: Map<String, Any?> = emptyMap(), block: suspend () -> Unit): Job =
        viewModelScope.launch {
            _state.update { it.copy(error = null) }
            try {
                block()
                analyticsTracker.logEvent(event, params)
                syncManager.notifyDataChanged()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Invalid amounts (IllegalArgumentException) and server refusals (ApiException)
                // are shown to the user but not logged as errors.
                if (e !is IllegalArgumentException && e !is ApiException) analyticsTracker.logError(e, "savings_action")
                _state.update { it.copy(error = messageFor(e)) }
            }
            // Goals are republished even after a failed action; if this reload also fails, its
            // message replaces the action's error.
            try {
                publish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(error = "Не удалось загрузить данные: ${e.message}") }
            }
        }

    private fun messageFor(e: Exception): String = when {
        e is BlankNameException -> "Название не может быть пустым"
        e is ApiException && e.code == ApiException.CODE_SAVINGS_GOAL_NOT_EMPTY -> "Нельзя удалить копилку, в которой есть деньги"
        else -> e.message ?: "Ошибка"
    }

    /**
     * Commas become dots and spaces are removed, so "1 234,5" gives 1234.5; "0.5", "abc" and ""
     * all throw, because values below 1 and non-numbers are rejected.
     */
    private fun parseAmount(text: String): Double =
        text.replace(',', '.').replace(" ", "").toDoubleOrNull()?.takeIf { it >= 1 } ?: throw IllegalArgumentException("Введите сумму")

    private fun <T> Result<T>.orThrow(): T = when (this) {
        is Result.Success -> data
        is Result.Error -> throw exception
    }
}

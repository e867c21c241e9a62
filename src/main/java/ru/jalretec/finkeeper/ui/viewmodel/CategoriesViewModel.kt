/*
 * Keeps the current user's expense categories and income sources and edits them through their
 * repositories. A load first publishes local data, then syncs both lists with the server when it
 * is reachable and publishes again. Each edit runs through act, which clears the error, calls the
 * repository, maps a failure to a user message and then reloads from local storage. Updates from
 * SyncManager go to SyncUpdatesCollector. Reordering changes only the lists in state while a
 * reorder mode is on, and the order is saved when that mode is switched off.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.jalretec.finkeeper.data.analytics.AnalyticsEvents
import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.model.Category
import ru.jalretec.finkeeper.data.model.IncomeSource
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.data.repository.BlankNameException
import ru.jalretec.finkeeper.data.repository.DuplicateNameException
import ru.jalretec.finkeeper.data.repository.ReservedNameException
import ru.jalretec.finkeeper.data.repository.Result
import ru.jalretec.finkeeper.data.repository.SyncManager
import ru.jalretec.finkeeper.data.repository.category.CategoryRepository
import ru.jalretec.finkeeper.data.repository.income.IncomeSourceRepository

data class CategoriesState(
    val categories: List<Category> = emptyList(),
    val incomeSources: List<IncomeSource> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isReorderMode: Boolean = false,
    val isIncomeSourceReorderMode: Boolean = false,
    val error: String? = null,
)

class CategoriesViewModel(
    internal val categoryRepository: CategoryRepository,
    internal val incomeSourceRepository: IncomeSourceRepository,
    private val tokenStorage: TokenStorage,
    private val syncManager: SyncManager,
    private val serverLinkState: ServerLinkState,
    private val analyticsTracker: AnalyticsTracker,
) : ViewModel() {
    internal val _state = MutableStateFlow(CategoriesState())
    val state: StateFlow<CategoriesState> = _state.asStateFlow()
    private var loadJob: Job? = null

    internal val currentUserId: Long get() = tokenStorage.getUserId()

    init {
        analyticsTracker.logScreen(AnalyticsEvents.Screens.CATEGORIES)
        loadData(true, false)
        viewModelScope.launch { syncManager.syncUpdates.collect(SyncUpdatesCollector(this@CategoriesViewModel)) }
    }

    fun loadData(fromServer: Boolean, refreshing: Boolean) {
        val previous = loadJob
        // loadJob is replaced right away, and the previous job is passed on to runServerLoad or
        // runLocalLoad rather than being cancelled here.
        loadJob = viewModelScope.launch {
            if (fromServer) runServerLoad(previous, refreshing) else runLocalLoad(previous)
        }
    }

    internal suspend fun loadFromServer() {
        try {
            // Local data is published first, so the lists fill even when the server is unreachable
            // or the sync fails.
            publishLocalData()
            // Reachability is read once. A failure during the sync steps ends up in
            // reportLoadFailure.
            if (serverLinkState.isReachable.value) {
                syncCategoriesWithServer()
                syncIncomeSourcesWithServer()
                publishLocalData()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportLoadFailure(e)
        }
    }

    internal suspend fun publishLocalData() {
        val userId = currentUserId
        // Only expense-type categories are listed. orThrow turns a repository Error into an
        // exception for the caller's catch.
        val categories = categoryRepository.getCategoriesByType("expense", userId).orThrow()
        val sources = incomeSourceRepository.getIncomeSources(userId).orThrow()
        _state.update { it.copy(categories = categories, incomeSources = sources, isLoading = false) }
    }

    internal fun reportLoadFailure(e: Exception) {
        analyticsTracker.logError(e, "categories_load")
        // isLoading is cleared here so the spinner stops even when nothing was published.
        _state.update { it.copy(isLoading = false, error = "Не удалось загрузить данные: ${e.message}") }
    }

    fun addCategory(name: String, isFixed: Boolean, fixedAmount: Double?, autoDay: Int?, requireConfirm: Boolean) = act {
        // The check runs against the list in state, case-insensitively, on trimmed names. With
        // "Food" listed, " food " is rejected before the repository is called, but an accepted
        // name is passed on untrimmed.
        if (_state.value.categories.any { it.name.equals(name.trim(), true) }) throw DuplicateNameException(name.trim())
        categoryRepository.createCategory(name, currentUserId, isFixed, fixedAmount, autoDay, requireConfirm).orThrow()
        analyticsTracker.logEvent(AnalyticsEvents.CATEGORY_ADDED, mapOf(AnalyticsEvents.Params.IS_FIXED to isFixed))
    }

    fun renameCategory(id: Int, name: String) = act { categoryRepository.renameCategory(id, name).orThrow() }

    fun deleteCategory(id: Int) = act {
        categoryRepository.deleteCategory(id).orThrow()
        analyticsTracker.logEvent(AnalyticsEvents.CATEGORY_DELETED)
    }

    fun addIncomeSource(name: String, isFixed: Boolean, fixedAmount: Double?, autoDay: Int?, requireConfirm: Boolean) = act {
        // Same duplicate rule as addCategory, applied to the income sources in state.
        if (_state.value.incomeSources.any { it.name.equals(name.trim(), true) }) throw DuplicateNameException(name.trim())
        incomeSourceRepository.createIncomeSource(name, currentUserId, isFixed, fixedAmount, autoDay, requireConfirm).orThrow()
        analyticsTracker.logEvent(AnalyticsEvents.INCOME_SOURCE_ADDED, mapOf(AnalyticsEvents.Params.IS_FIXED to isFixed))
    }

    fun renameIncomeSource(id: Int, name: String) = act { incomeSourceRepository.renameIncomeSource(id, name).orThrow() }

    fun deleteIncomeSource(id: Int) = act {
        incomeSourceRepository.deleteIncomeSource(id).orThrow()
        analyticsTracker.logEvent(AnalyticsEvents.INCOME_SOURCE_DELETED)
    }

    /** Moves a row while dragging; the order is saved when reorder mode ends. */
    fun moveCategory(from: Int, to: Int) = _state.update { it.copy(categories = it.categories.moved(from, to)) }

    fun moveIncomeSource(from: Int, to: Int) = _state.update { it.copy(incomeSources = it.incomeSources.moved(from, to)) }

    /**
     * Switching the mode on returns null. Switching it off saves the category ids in their current
     * order in state and returns that save job.
     */
    fun toggleReorderMode(): Job? {
        val on = _state.value.isReorderMode
        _state.update { it.copy(isReorderMode = !on) }
        return if (on) act { categoryRepository.reorderCategories(_state.value.categories.map { it.id }).orThrow() } else null
    }

    /**
     * Works the same way as toggleReorderMode, but for the income source list and its own flag.
     */
    fun toggleIncomeSourceReorderMode(): Job? {
        val on = _state.value.isIncomeSourceReorderMode
        _state.update { it.copy(isIncomeSourceReorderMode = !on) }
        return if (on) act { incomeSourceRepository.reorderIncomeSources(_state.value.incomeSources.map { it.id }).orThrow() } else null
    }

    fun clearError() = _state.update { it.copy(error = null) }

    /**
     * The local reload runs whether the block succeeded or failed, so the lists match storage
     * again after every action.
     */
    private fun act(block: suspend () -> Unit): Job = viewModelScope.launch {
        _state.update { it.copy(error = null) }
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(error = messageFor(e)) }
        }
        runLocalLoad(null)
    }

    /**
     * The repository's name exceptions get fixed user messages. Any other exception shows its own
     * message, or a generic word when it has none.
     */
    private fun messageFor(e: Exception): String = when (e) {
        is BlankNameException -> "Название не может быть пустым"
        is DuplicateNameException -> "Название «${e.name}» уже занято"
        is ReservedNameException -> "Название «${e.name}» зарезервировано"
        else -> e.message ?: "Ошибка"
    }

    private fun <T> Result<T>.orThrow(): T = when (this) {
        is Result.Success -> data
        is Result.Error -> throw exception
    }

    /**
     * Out-of-range indices leave the list unchanged. For example, [A, B, C] with from 0 and to 2
     * removes A and then inserts it at 2, giving [B, C, A].
     */
    private fun <T> List<T>.moved(from: Int, to: Int): List<T> =
        if (from !in indices || to !in indices) this else toMutableList().apply { add(to, removeAt(from)) }
}

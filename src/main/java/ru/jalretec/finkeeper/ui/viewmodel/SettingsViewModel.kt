/*
 * Holds the settings screen state, filling it from network, server-link and sync flows and running
 * account and backup actions against the API client. Online is true only while both the network
 * monitor and the server link report it. Every action runs through act, which sets isBusy, clears
 * the old message and error, and turns failures into a user-facing error. Only API errors and this
 * class's own input errors show their own text; any other failure shows a generic connection
 * message. Actions that return a new user pass it to the caller's callback.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import ru.jalretec.finkeeper.data.analytics.AnalyticsEvents
import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.model.BackupEntry
import ru.jalretec.finkeeper.data.model.User
import ru.jalretec.finkeeper.data.network.NetworkMonitor
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.ApiException
import ru.jalretec.finkeeper.data.repository.SyncManager

/**
 * isOnline starts as true and pendingCount as 0 until the flows collected in init emit.
 */
data class SettingsState(
    val isOnline: Boolean = true,
    val isSyncing: Boolean = false,
    val pendingCount: Long = 0,
    val lastSuccessfulSyncAt: String? = null,
    val syncError: String? = null,
    val backups: List<BackupEntry> = emptyList(),
    val emailDebugToken: String? = null,
    val isBusy: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)

/** Account changes that give a new user pass it to [onUser] (AuthViewModel.updateUser holds the signed-in user). */
class SettingsViewModel(
    internal val apiClient: ApiClient,
    private val syncManager: SyncManager,
    private val networkMonitor: NetworkMonitor,
    private val analyticsTracker: AnalyticsTracker,
) : ViewModel(), KoinComponent {
    /** Online means the network is up and the server answers. */
    private val serverLinkState: ServerLinkState by inject()
    /**
     * Only this view model and code in its module write to it; the screen reads state.
     */
    internal val _state = MutableStateFlow(SettingsState())
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    init {
        analyticsTracker.logScreen(AnalyticsEvents.Screens.SETTINGS)
        viewModelScope.launch {
            combine(networkMonitor.isOnline, serverLinkState.isReachable) { online, reachable -> online && reachable }
                .collect { setOnlineState(it) }
        }
        viewModelScope.launch { syncManager.isSyncing.collect { setSyncingState(it) } }
        viewModelScope.launch { syncManager.pendingCount.collect { setPendingCount(it) } }
        // A null timestamp is skipped, so the last shown sync time stays.
        viewModelScope.launch { syncManager.lastSuccessfulSyncAt.collect { at -> at?.let { setLastSuccessfulSyncAt(it) } } }
        viewModelScope.launch {
            // A null error clears syncError; a non-null one is set through setSyncError.
            syncManager.lastSyncError.collect { error -> if (error == null) _state.update { it.copy(syncError = null) } else setSyncError(error) }
        }
        // If the first backup fetch fails, the failure is swallowed and the list stays empty until
        // loadBackups is called.
        viewModelScope.launch { runCatching { _state.update { it.copy(backups = fetchBackupEntries().backups) } } }
    }

    fun syncNow() = act {
        analyticsTracker.logEvent(AnalyticsEvents.SYNC_MANUAL_RETRY)
        // The sync runs on the IO dispatcher, and a success message appears only when it returns
        // true; false leaves no message.
        if (withContext(Dispatchers.IO) { syncManager.syncNow() }) {
            _state.update { it.copy(message = "Синхронизация завершена") }
        }
    }

    fun loadBackups() = act { _state.update { it.copy(backups = fetchBackupEntries().backups) } }

    fun createBackup() = act {
        createManualBackup()
        analyticsTracker.logEvent(AnalyticsEvents.BACKUP_CREATED)
        // The list is fetched again so the new backup appears together with the success message.
        _state.update { it.copy(backups = fetchBackupEntries().backups, message = "Резервная копия создана") }
    }

    /** The server checks [confirmationText]; after a restore the local data is pulled again from the server. */
    fun restoreBackup(backupId: Int, confirmationText: String) = act {
        val reply = restoreBackupResponse(backupId, confirmationText.trim())
        // If the server reports failure, this throws before analytics and sync run, and the
        // server's message (or a default) becomes the error.
        need(reply.success, reply.message ?: "Не удалось восстановить данные")
        analyticsTracker.logEvent(AnalyticsEvents.BACKUP_RESTORED)
        // Local data is re-synced so the screen reflects the restored server state.
        withContext(Dispatchers.IO) { syncManager.syncNow() }
        _state.update { it.copy(message = reply.message ?: "Данные восстановлены") }
    }

    fun updateUsername(username: String, onUser: (User) -> Unit) = act {
        // Blank input fails here without calling the server; the name is trimmed before it is
        // sent.
        need(username.isNotBlank(), "Введите имя пользователя")
        onUser(apiClient.updateUsername(username.trim()))
        _state.update { it.copy(message = "Имя пользователя изменено") }
    }

    fun updateEmail(email: String, onUser: (User) -> Unit) = act {
        need(email.isNotBlank(), "Введите email")
        val reply = apiClient.updateUserEmail(email.trim())
        onUser(reply.user)
        // The debug token comes from the reply's optional debug section and is null when that
        // section is absent.
        _state.update { it.copy(emailDebugToken = reply.debug?.emailVerification?.token, message = "Email сохранён") }
    }

    fun clearEmail(onUser: (User) -> Unit) = act {
        onUser(clearUserEmailResponse().user)
        _state.update { it.copy(emailDebugToken = null, message = "Email удалён") }
    }

    fun requestEmailVerification() = act {
        val reply = requestEmailVerificationResponse()
        analyticsTracker.logEvent(AnalyticsEvents.EMAIL_VERIFICATION_REQUESTED)
        // A reason is shown only when delivery is reported and failed; for example, delivered =
        // false with a reason shows that reason, while no delivery info, a successful delivery or
        // a null reason shows the default text.
        val note = reply.delivery?.takeIf { !it.delivered }?.reason ?: "Код подтверждения отправлен на почту"
        _state.update { it.copy(emailDebugToken = reply.debug?.emailVerification?.token, message = note) }
    }

    fun confirmEmailVerification(token: String, onUser: (User) -> Unit) = act {
        need(token.isNotBlank(), "Введите код из письма")
        onUser(apiClient.confirmEmailVerification(token.trim()).user)
        _state.update { it.copy(emailDebugToken = null, message = "Email подтверждён") }
    }

    fun updatePassword(currentPassword: String, newPassword: String) = act {
        // The current password only has to be non-empty, so spaces alone pass, while the new one
        // must contain a non-space character.
        need(currentPassword.isNotEmpty() && newPassword.isNotBlank(), "Введите текущий и новый пароль")
        updatePasswordCall(currentPassword, newPassword)
        _state.update { it.copy(message = "Пароль изменён") }
    }

    fun clearMessages() = _state.update { it.copy(message = null, error = null) }

    /**
     * The finally block clears isBusy even when the job is cancelled.
     */
    private fun act(block: suspend () -> Unit): Job = viewModelScope.launch {
        _state.update { it.copy(isBusy = true, message = null, error = null) }
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An ApiException or InputException with a null message also falls back to the generic
            // text.
            val text = if (e is ApiException || e is InputException) e.message else null
            _state.update { it.copy(error = text ?: "Не удалось связаться с сервером") }
        } finally {
            _state.update { it.copy(isBusy = false) }
        }
    }

    /**
     * Marks input check failures so act shows their message instead of the generic one.
     */
    private class InputException(message: String) : Exception(message)

    private fun need(ok: Boolean, message: String) {
        if (!ok) throw InputException(message)
    }
}

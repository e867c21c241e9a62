/*
 * Holds the sign-in screen's state and runs login, registration, social sign-in, password recovery
 * and logout against ApiClient. On creation it launches three things that finish in no fixed
 * order: a collector of ApiClient's auth events, a session restore from TokenStorage, and a fetch
 * of the social providers. User actions go through submit, which marks the state busy, runs the
 * network work in viewModelScope, turns a failure into an error message and an optional analytics
 * event, and clears the busy flag whether the work succeeds or fails. The UI reads everything
 * through the state StateFlow.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalretec.finkeeper.data.analytics.AnalyticsEvents
import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.model.AuthData
import ru.jalretec.finkeeper.data.model.NativeSocialAuthStartRequest
import ru.jalretec.finkeeper.data.model.SocialAuthExchangeRequest
import ru.jalretec.finkeeper.data.model.SocialProvider
import ru.jalretec.finkeeper.data.model.User
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.ApiException
import ru.jalretec.finkeeper.data.remote.SocialAuthLauncher
import ru.jalretec.finkeeper.data.remote.TokenStorage

/**
 * isLoading starts true and stays true until restoreSession settles. A null user means signed out.
 * recoveryDebugToken is filled only when a recovery response carries a debug reset token.
 */
data class AuthState(
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val user: User? = null,
    val error: String? = null,
    val socialProviders: List<SocialProvider> = emptyList(),
    val recoveryMessage: String? = null,
    val recoveryDebugToken: String? = null,
)

class AuthViewModel(
    internal val apiClient: ApiClient,
    private val tokenStorage: TokenStorage,
    private val socialAuthLauncher: SocialAuthLauncher,
    private val analyticsTracker: AnalyticsTracker,
) : ViewModel() {
    internal val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state.asStateFlow()

    init {
        // This collector runs for the life of viewModelScope and hands each event to
        // handleAuthEvent.
        viewModelScope.launch { apiClient.authEvents.collect { handleAuthEvent(it) } }
        viewModelScope.launch { restoreSession() }
        loadSocialProviders()
    }

    private suspend fun restoreSession() {
        // With neither an access token nor a refresh token there is nothing to restore, so loading
        // ends with no user.
        if (tokenStorage.getAccessToken() == null && tokenStorage.getRefreshToken() == null) {
            _state.update { it.copy(isLoading = false) }
            return
        }
        val user = try {
            fetchCurrentUser()
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            null
        } catch (e: Exception) {
            // Server out of reach: keep the saved session and work on local data.
            tokenStorage.getUserId().takeIf { it != 0L }?.let { User(id = it.toInt(), username = "") }
        }
        // Analytics is tagged with the user id only when a user was found.
        user?.let { analyticsTracker.setUserId(it.id.toLong()) }
        _state.update { it.copy(isLoading = false, user = user) }
    }

    private fun loadSocialProviders() {
        viewModelScope.launch {
            // Any failure yields an empty list, so the social sign-in options simply do not
            // appear.
            val providers = runCatching { fetchSocialProviders() }.getOrDefault(emptyList())
            _state.update { it.copy(socialProviders = providers) }
        }
    }

    /**
     * Clears the user and both busy flags. The message becomes the shown error, and a null message
     * clears it.
     */
    internal fun updateLoggedOutState(message: String? = null) {
        analyticsTracker.setUserId(null)
        _state.update { it.copy(isLoading = false, isSubmitting = false, user = null, error = message) }
    }

    fun login(username: String, password: String) =
        authenticate(username, password, AnalyticsEvents.AUTH_LOGIN_SUCCESS, AnalyticsEvents.AUTH_LOGIN_FAILED) { u, p ->
            requestLogin(u, p)
        }

    fun register(username: String, password: String) =
        authenticate(username, password, AnalyticsEvents.AUTH_REGISTER_SUCCESS, AnalyticsEvents.AUTH_REGISTER_FAILED) { u, p ->
            requestRegister(u, p)
        }

    private fun authenticate(
        username: String,
        password: String,
        successEvent: String,
        failedEvent: String,
        call: suspend (String, String) -> AuthData,
    ) {
        // Only the username is trimmed before sending. The password is sent exactly as typed.
        if (username.isBlank() || password.isBlank()) {
            _state.update { it.copy(error = "Введите имя пользователя и пароль") }
            return
        }
        // submit logs failedEvent on any exception. successEvent is logged only after
        // onAuthenticated has updated the state.
        submit(failedEvent) {
            onAuthenticated(call(username.trim(), password))
            analyticsTracker.logEvent(successEvent)
        }
    }

    fun loginWithSocial(provider: String) {
        val params = mapOf(AnalyticsEvents.Params.PROVIDER to provider)
        analyticsTracker.logEvent(AnalyticsEvents.AUTH_SOCIAL_START, params)
        submit(AnalyticsEvents.AUTH_SOCIAL_FAILED, params) {
            // The server's start response supplies the URL to open and a code that is used to poll
            // for the result.
            val start = apiClient.startSocialAuth(provider, NativeSocialAuthStartRequest(socialAuthLauncher.clientType))
            // open runs on Dispatchers.IO. A false return is not an exception, so submit would log
            // nothing, and the failure event and error are set here instead.
            if (!withContext(Dispatchers.IO) { socialAuthLauncher.open(start.url) }) {
                analyticsTracker.logEvent(AnalyticsEvents.AUTH_SOCIAL_FAILED, params)
                _state.update { it.copy(error = "Не удалось открыть браузер для входа") }
                return@submit
            }
            // Polls exchangeSocialCode while the server answers SOCIAL_AUTH_PENDING, waiting a
            // second between tries. Any other error, or a pending answer after 120 s have passed,
            // is rethrown to submit.
            val deadline = System.currentTimeMillis() + SOCIAL_WAIT_MILLIS
            var auth: AuthData? = null
            while (auth == null) {
                try {
                    auth = apiClient.exchangeSocialCode(SocialAuthExchangeRequest(start.code))
                } catch (e: ApiException) {
                    if (e.code != CODE_SOCIAL_AUTH_PENDING || System.currentTimeMillis() > deadline) throw e
                    delay(1000)
                }
            }
            onAuthenticated(auth)
            analyticsTracker.logEvent(AnalyticsEvents.AUTH_SOCIAL_SUCCESS, params)
        }
    }

    fun requestPasswordRecovery(email: String) {
        // The email is trimmed and lowercased, so " User@Mail " is sent as "user@mail".
        val normalized = email.trim().lowercase()
        if (normalized.isEmpty()) {
            _state.update { it.copy(error = "Введите email") }
            return
        }
        submit {
            val response = sendPasswordRecoveryRequest(normalized)
            analyticsTracker.logEvent(AnalyticsEvents.AUTH_PASSWORD_RECOVERY_REQUESTED)
            _state.update {
                // When the response has no debug reset token, recoveryDebugToken is set back to
                // null.
                it.copy(recoveryMessage = response.message, recoveryDebugToken = response.debug?.passwordReset?.token)
            }
        }
    }

    fun confirmPasswordRecovery(token: String, newPassword: String, onSuccess: () -> Unit) {
        if (token.isBlank() || newPassword.isBlank()) {
            _state.update { it.copy(error = "Введите код и новый пароль") }
            return
        }
        submit {
            // The token is trimmed but the new password is not. A false success sets its own
            // error, and onSuccess is not called.
            if (!sendPasswordRecoveryConfirmation(token.trim(), newPassword).success) {
                _state.update { it.copy(error = "Не удалось сменить пароль") }
                return@submit
            }
            analyticsTracker.logEvent(AnalyticsEvents.AUTH_PASSWORD_RECOVERY_CONFIRMED)
            _state.update {
                it.copy(recoveryMessage = "Пароль изменён. Войдите с новым паролем.", recoveryDebugToken = null)
            }
            // onSuccess runs in the coroutine on viewModelScope's main dispatcher, after the
            // message has been set.
            onSuccess()
        }
    }

    fun clearError() = _state.update { it.copy(error = null) }

    fun updateServerUrl(url: String) {
        tokenStorage.setServerUrl(url)
        // The provider list depends on the server, so it is fetched again. The old list stays
        // shown until the new fetch finishes.
        loadSocialProviders()
    }

    fun getCurrentServerUrl(): String = tokenStorage.getServerUrl()

    /**
     * Nothing in the state is changed here. Only the analytics event and ApiClient.logout run.
     */
    fun logout() {
        analyticsTracker.logEvent(AnalyticsEvents.AUTH_LOGOUT)
        apiClient.logout()
    }

    fun updateUser(user: User) = _state.update { it.copy(user = user) }

    // ApiClient has already saved the session.
    private fun onAuthenticated(auth: AuthData) {
        analyticsTracker.setUserId(auth.user.id.toLong())
        // recoveryMessage is cleared so that a recovery notice does not linger after sign-in.
        // isSubmitting is reset by submit's finally block.
        _state.update { it.copy(isLoading = false, user = auth.user, error = null, recoveryMessage = null) }
    }

    private fun submit(
        failedEvent: String? = null,
        params: Map<String, Any?> = emptyMap(),
        block: suspend () -> Unit,
    ) {
        // The busy flag is set synchronously, before the coroutine starts, so the UI sees
        // isSubmitting on the very next frame.
        _state.update { it.copy(isSubmitting = true, error = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failedEvent?.let { analyticsTracker.logEvent(it, params + (AnalyticsEvents.Params.REASON to e.message)) }
                // A non-null ApiException message is shown as it is. Any other exception shows a
                // generic connection message.
                val message = (e as? ApiException)?.message ?: "Не удалось связаться с сервером"
                _state.update { it.copy(error = message) }
            } finally {
                _state.update { it.copy(isSubmitting = false) }
            }
        }
    }

    private companion object {
        const val CODE_SOCIAL_AUTH_PENDING = "SOCIAL_AUTH_PENDING"
        const val SOCIAL_WAIT_MILLIS = 120_000L
    }
}

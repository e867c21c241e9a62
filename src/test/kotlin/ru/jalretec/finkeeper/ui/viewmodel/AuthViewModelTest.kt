/*
 * Drives AuthViewModel against a live test server and checks its state for registration, login,
 * logout, session expiry, password recovery and social login. View models are built directly on
 * the shared ApiClient and TokenStorage, so tokens saved by one are seen by the next, which stands
 * for an app restart. Launcher replaces the browser step with a lambda. The helpers block on the
 * state flow with a timeout: await waits for a matching state, and settle waits for a submission
 * to end.
 */
package ru.jalretec.finkeeper.ui.viewmodel

import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.data.analytics.NoOpAnalyticsTracker
import ru.jalretec.finkeeper.data.remote.ApiClient
import ru.jalretec.finkeeper.data.remote.SocialAuthLauncher
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.startTestKoin

// View models run on the Swing Main dispatcher; every wait below is bounded.
class AuthViewModelTest {
    /**
     * Reports the lambda's result as whether the URL could be opened.
     */
    private class Launcher(private val open: (String) -> Boolean) : SocialAuthLauncher {
        override val clientType = "desktop"
        override fun open(url: String) = open.invoke(url)
    }

    private val env = startTestKoin(withServer = true)
    private val tokens = env.koin.get<TokenStorage>()
    private val api = env.koin.get<ApiClient>()

    @AfterEach
    fun stop() = env.close()

    /**
     * Returns only after initial loading ends, so any saved-session check is done before the test
     * acts.
     */
    private fun viewModel(launcher: SocialAuthLauncher = Launcher { false }) =
        AuthViewModel(api, tokens, launcher, NoOpAnalyticsTracker).also { vm -> vm.await { !it.isLoading } }

    /**
     * state.first returns the first value matching check, including the current one; withTimeout
     * throws after 10 s instead of hanging.
     */
    private fun AuthViewModel.await(check: (AuthState) -> Boolean): AuthState =
        runBlocking { withTimeout(10_000) { state.first(check) } }

    private fun AuthViewModel.settle(): AuthState = await { !it.isSubmitting }

    @Test
    fun registerLoginLogoutAndErrors() {
        val vm = viewModel()
        assertNull(vm.state.value.user)
        // A blank username fails validation without a network call, so the error is in state with
        // no wait.
        vm.login("  ", "pw")
        assertEquals("Введите имя пользователя и пароль", vm.state.value.error)
        vm.clearError()
        assertNull(vm.state.value.error)

        // The username is trimmed before registering.
        vm.register(" anna ", "secret1")
        assertEquals("anna", vm.settle().user?.username)
        assertNotNull(tokens.getAccessToken())
        vm.logout()
        vm.await { it.user == null }
        assertNull(tokens.getAccessToken())

        // A taken name on register and a wrong password on login each leave an error and no user.
        vm.register("anna", "other")
        assertNotNull(vm.settle().error)
        vm.login("anna", "wrong")
        assertNotNull(vm.settle().error)
        assertNull(vm.state.value.user)
        vm.login("anna", "secret1")
        assertEquals("anna", vm.settle().user?.username)

        // A restart with the saved session restores the user.
        assertEquals("anna", viewModel().state.value.user?.username)
    }

    @Test
    fun refusedRefreshEndsSession() {
        runBlocking { api.register("boris", "secret1") }
        // These tokens are refused by the server. The view model's startup refresh fails, so it
        // ends the session, sets the expiry message and clears the refresh token.
        tokens.saveTokens("stale", "stale")
        val state = viewModel().await { it.error != null }
        assertNull(state.user)
        assertEquals("Сессия истекла. Войдите снова, чтобы продолжить работу.", state.error)
        assertNull(tokens.getRefreshToken())
    }

    @Test
    fun passwordRecoveryWithDebugToken() {
        runBlocking {
            api.register("vera", "secret1")
            api.updateUserEmail("vera@example.com")
        }
        // Logging out here makes the new view model start signed out.
        api.logout()
        val vm = viewModel()
        // The padded, mixed-case email still finds the account: the returned recoveryDebugToken
        // works for it. The padded token is accepted on confirm, and the callback runs.
        vm.requestPasswordRecovery("  Vera@Example.COM ")
        val token = vm.settle().recoveryDebugToken
        assertNotNull(token)
        var confirmed = false
        vm.confirmPasswordRecovery(" $token ", "newpass1") { confirmed = true }
        vm.settle()
        assertTrue(confirmed)
        vm.login("vera", "newpass1")
        assertEquals("vera", vm.settle().user?.username)
    }

    @Test
    fun socialLogin() {
        // When the launcher reports failure, the flow stops with the browser error.
        val failing = viewModel(Launcher { false })
        failing.loginWithSocial("google")
        assertEquals("Не удалось открыть браузер для входа", failing.settle().error)

        // Fetching the URL stands in for the browser visit; after it the view model ends up signed
        // in and tokens are saved.
        val browser = viewModel(Launcher { url -> URI(url).toURL().readText(); true })
        // Providers load asynchronously, so the test waits for them before choosing google.
        assertTrue(browser.await { it.socialProviders.isNotEmpty() }.socialProviders.any { it.id == "google" && it.enabled })
        browser.loginWithSocial("google")
        assertNotNull(browser.settle().user)
        assertNotNull(tokens.getAccessToken())
    }
}

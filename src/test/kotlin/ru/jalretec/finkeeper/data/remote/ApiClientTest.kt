/*
 * Runs the API client against a local stub server, with its own dependency container and token
 * storage for each test. It checks that registering stores tokens, that a wrong login gives a 401
 * without touching the stored tokens, that a reused idempotency key is rejected, that a bad access
 * token is refreshed, and that logout emits an event. It also checks that losing the server gives
 * an IOException and marks the link unreachable.
 */
package ru.jalretec.finkeeper.data.remote

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import ru.jalretec.finkeeper.data.model.CategoryRequest
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.startTestKoin

class ApiClientTest {
    /**
     * JUnit 5 makes a new instance for each test by default, so each test gets a fresh container
     * and stub server, and stop closes them.
     */
    private val env = startTestKoin(withServer = true)
    private val tokens = env.koin.get<TokenStorage>()
    private val link = env.koin.get<ServerLinkState>()
    private val api = env.koin.get<ApiClient>()

    @AfterEach
    fun stop() = env.close()

    private fun <T> expectEvent(event: AuthSessionEvent, action: suspend () -> T) = runBlocking {
        // Starting undispatched subscribes to authEvents before the action runs, so an event it
        // emits right away is not missed; the wait gives up after 5 seconds.
        val seen = async(start = CoroutineStart.UNDISPATCHED) { api.authEvents.first() }
        action()
        assertEquals(event, withTimeout(5_000) { seen.await() })
    }

    @Test
    fun registerLoginAndServerErrors() = runBlocking {
        val auth = api.register("anna", "secret1")
        assertEquals(auth.accessToken, tokens.getAccessToken())
        assertEquals(auth.user.id.toLong(), tokens.getUserId())

        val wrong = assertThrows(ApiException::class.java) { runBlocking { api.login("anna", "wrong") } }
        assertEquals(401, wrong.statusCode)
        // The exception message must equal the "error" field of the server's JSON reply.
        assertEquals(wrong.originalResponse!!.jsonObject["error"]!!.jsonPrimitive.content, wrong.message)
        assertEquals(auth.accessToken, tokens.getAccessToken())

        api.createCategory(CategoryRequest("Еда"), idempotencyKey = "k1")
        val reused = assertThrows(ApiException::class.java) {
            // The same key with a different body must be refused, not treated as a repeat of the
            // first request.
            runBlocking { api.createCategory(CategoryRequest("Кафе"), idempotencyKey = "k1") }
        }
        assertEquals(ApiException.CODE_IDEMPOTENCY_KEY_REUSED, reused.code)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnce() = runBlocking {
        val auth = api.register("boris", "secret1")
        // A valid refresh token with a bad access token makes getMe succeed only if the client
        // refreshes the token and retries the call.
        tokens.saveTokens("bad", auth.refreshToken)
        assertEquals("boris", api.getMe().username)
        assertNotEquals("bad", tokens.getAccessToken())
    }

    @Test
    fun logoutAndLostServer() {
        runBlocking { api.register("gleb", "secret1") }
        expectEvent(AuthSessionEvent.LoggedOut) { api.logout() }
        assertNull(tokens.getRefreshToken())
        // Once the server is stopped, a request must fail with an IOException and the shared link
        // state must report the server as unreachable.
        env.server!!.stop()
        assertThrows(java.io.IOException::class.java) { runBlocking { api.getMonths() } }
        assertFalse(link.isReachable.value)
    }
}

/*
 * Keeps a WebSocket open to the server for the signed-in user and feeds change notices into a
 * conflated channel, which one consumer coroutine drains by calling syncNow. The connect loop
 * tries again three seconds after any close or error, and a watcher closes the socket once the
 * stored access token changes.
 */
package ru.jalretec.finkeeper.data.repository

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import ru.jalretec.finkeeper.data.remote.TokenStorage

/** Listens for the server's DataChangedEvent and turns each into a sync (screens reload on syncUpdates). */
class WebSocketService(
    private val tokenStorage: TokenStorage,
    private val syncManager: SyncManager,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = HttpClient(CIO) { install(WebSockets) }
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Conflated: notices that arrive while a sync runs collapse into one pending sync, and trySend
     * never fails for lack of room.
     */
    private val changes = Channel<Unit>(Channel.CONFLATED)
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        scope.launch {
            // A single consumer, so syncs triggered from here run one after another.
            for (change in changes) syncManager.syncNow()
        }
        scope.launch {
            while (true) {
                val token = tokenStorage.getAccessToken()
                if (tokenStorage.getUserId() > 0L && token != null) {
                    try {
                        listen(token)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Errors only go to stdout; the loop then waits and reconnects.
                        println("[WS] ${e.message}")
                    }
                }
                delay(RECONNECT_MS)
            }
        }
    }

    private suspend fun listen(token: String) {
        // Replacing the leading http with ws turns http into ws and https into wss; the token
        // travels URL-encoded in the query.
        val url = tokenStorage.getServerUrl().trimEnd('/').replaceFirst(Regex("^http"), "ws") +
            "/ws?token=" + URLEncoder.encode(token, Charsets.UTF_8)
        client.webSocket(url) {
            // Pulls what changed while no socket was open.
            changes.trySend(Unit)
            // A new login or a refreshed token needs a new connection.
            val watcher = launch {
                // Polls every RECONNECT_MS; a refreshed, cleared or different token closes the
                // socket.
                while (tokenStorage.getAccessToken() == token) delay(RECONNECT_MS)
                close()
            }
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                // Unparsable frames decode to null and are skipped.
                val event = runCatching { json.decodeFromString<DataChangedEvent>(frame.readText()) }.getOrNull()
                if (event?.type == "data_changed") changes.trySend(Unit)
            }
            watcher.cancel()
        }
    }

    private companion object {
        const val RECONNECT_MS = 3_000L
    }
}

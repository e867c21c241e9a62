package ru.jalretec.finkeeper.data.network

import java.io.IOException
import kotlinx.coroutines.CancellationException
import ru.jalretec.finkeeper.data.repository.Result

/**
 * Runs server steps of one load; a failed step yields null. Once the server link is lost the
 * remaining steps are skipped.
 */
class ServerPhase(private val serverLinkState: ServerLinkState) {
    private var isServerLost = false

    suspend fun <T> step(block: suspend () -> T): T? = run(block, optional = false)

    suspend fun stepResult(block: suspend () -> Result<*>) {
        run({ block().also { if (!it.isSuccess) throw it.exceptionOrNull() ?: IllegalStateException() } }, optional = false)
    }

    suspend fun <T> optionalStep(block: suspend () -> T): T? = run(block, optional = true)

    private suspend fun <T> run(block: suspend () -> T, optional: Boolean): T? {
        if (isServerLost) return null
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!optional && (e is IOException || !serverLinkState.isReachable.value)) isServerLost = true
            null
        }
    }
}

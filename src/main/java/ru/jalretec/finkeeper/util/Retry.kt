package ru.jalretec.finkeeper.util

import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

data class RetryConfig(val maxAttempts: Int, val delayMillis: Long = 300)

/** Runs [block] up to maxAttempts times; the last failure is thrown, cancellation never retried. */
suspend fun <T> withRetry(config: RetryConfig, block: suspend () -> T): T {
    repeat(config.maxAttempts - 1) {
        try {
            return block()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            delay(config.delayMillis)
        }
    }
    return block()
}

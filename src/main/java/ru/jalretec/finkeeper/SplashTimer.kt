/*
 * Suspends for the two-second splash minimum, then sets the caller's flag to true.
 */
package ru.jalretec.finkeeper

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private const val SPLASH_MIN_DURATION_MS = 2000L

internal suspend fun awaitSplashTime(isSplashTimeFinished: MutableState<Boolean>) {
    // If the coroutine is cancelled here, delay throws and the flag stays unchanged.
    delay(SPLASH_MIN_DURATION_MS)
    isSplashTimeFinished.value = true
}

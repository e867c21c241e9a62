/*
 * Links network and server reachability to SyncManager. start launches four coroutines on one IO
 * scope: two log transitions to analytics, one syncs whenever online and reachable both become
 * true, and one retries every 15 seconds while online but unreachable. sync runs only for a
 * signed-in user and logs failures with SyncManager's last error.
 */
package ru.jalretec.finkeeper.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import ru.jalretec.finkeeper.data.analytics.AnalyticsEvents
import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.local.dao.MonthDao
import ru.jalretec.finkeeper.data.network.NetworkMonitor
import ru.jalretec.finkeeper.data.network.ServerLinkState
import ru.jalretec.finkeeper.data.remote.TokenStorage

/**
 * Syncs when the network and the server come back; while the server is unreachable a sync attempt
 * every [RETRY_MS] serves as the probe.
 */
class SyncService(
    private val networkMonitor: NetworkMonitor,
    private val syncManager: SyncManager,
    private val monthDao: MonthDao,
    private val tokenStorage: TokenStorage,
    private val serverLinkState: ServerLinkState,
    private val analyticsTracker: AnalyticsTracker,
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false

    /**
     * Synchronized together with the started flag, so repeated calls start nothing new.
     */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        scope.launch {
            // drop(1) skips the StateFlow's current value, so only changes are logged.
            networkMonitor.isOnline.drop(1).collect { online ->
                analyticsTracker.logEvent(if (online) AnalyticsEvents.NETWORK_ONLINE else AnalyticsEvents.NETWORK_OFFLINE)
            }
        }
        scope.launch {
            serverLinkState.isReachable.drop(1).collect { reachable ->
                analyticsTracker.logEvent(if (reachable) AnalyticsEvents.SERVER_REACHABLE else AnalyticsEvents.SERVER_UNREACHABLE)
            }
        }
        scope.launch {
            // distinctUntilChanged makes this fire on each change to true, and if both are true at
            // start the first value already syncs. Example: reachable going true, false, true
            // gives a sync at the last step.
            combine(networkMonitor.isOnline, serverLinkState.isReachable) { online, reachable -> online && reachable }
                .distinctUntilChanged()
                .collect { up -> if (up) scope.launch { sync() } }
        }
        scope.launch {
            while (true) {
                delay(RETRY_MS)
                if (networkMonitor.isOnline.value && !serverLinkState.isReachable.value) sync()
            }
        }
    }

    private suspend fun sync() {
        // Without a positive user id and an access token nothing runs and no failure is logged.
        if (tokenStorage.getUserId() <= 0L || tokenStorage.getAccessToken() == null) return
        if (!syncManager.syncNow()) {
            analyticsTracker.logEvent(
                AnalyticsEvents.SYNC_FAILED,
                mapOf(AnalyticsEvents.Params.REASON to syncManager.lastSyncError.value)
            )
        }
    }

    private companion object {
        const val RETRY_MS = 15_000L
    }
}

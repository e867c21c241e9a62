/*
 * Starts Koin with appModule and the desktop bindings below, then starts the sync and web-socket
 * services, then opens one undecorated, transparent window. The window has no system title bar, so
 * it passes its own close, minimize and fullscreen actions to the content through
 * LocalWindowControls.
 */
package ru.jalretec.finkeeper

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import org.koin.core.context.startKoin
import org.koin.dsl.module
import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.analytics.NoOpAnalyticsTracker
import ru.jalretec.finkeeper.data.local.database.DatabaseProvider
import ru.jalretec.finkeeper.data.network.NetworkMonitor
import ru.jalretec.finkeeper.data.remote.DesktopSocialAuthLauncher
import ru.jalretec.finkeeper.data.remote.FileSecureTokenStorage
import ru.jalretec.finkeeper.data.remote.SecureTokenStorage
import ru.jalretec.finkeeper.data.remote.SocialAuthLauncher
import ru.jalretec.finkeeper.data.repository.SyncService
import ru.jalretec.finkeeper.data.repository.WebSocketService
import ru.jalretec.finkeeper.di.appModule
import ru.jalretec.finkeeper.util.LocalWindowControls
import ru.jalretec.finkeeper.util.WindowControls

/** The types appModule takes from the platform; files live under ~/.finkeeper. */
val desktopModule = module {
    // Koin's single keeps one provider, so every consumer shares the same database.
    single { DatabaseProvider.file() }
    single<SecureTokenStorage> { FileSecureTokenStorage() }
    single { NetworkMonitor() }
    single<SocialAuthLauncher> { DesktopSocialAuthLauncher() }
    // BuildConfig.APPMETRICA_ENABLED is false and the desktop build has no AppMetrica tracker.
    single<AnalyticsTracker> { NoOpAnalyticsTracker }
}

fun main() {
    val koin = startKoin { modules(appModule, desktopModule) }.koin
    // Both services are resolved and started before application() runs, so they are built from
    // this container before the first window exists.
    koin.get<SyncService>().start()
    koin.get<WebSocketService>().start()
    application {
        // This is only the initial size; the minimize and fullscreen actions below change this
        // same state object.
        val state = rememberWindowState(width = 1100.dp, height = 760.dp)
        Window(
            onCloseRequest = ::exitApplication,
            state = state,
            title = "FinKeeper",
            undecorated = true,
            transparent = true,
        ) {
            // These controls replace the title-bar buttons the undecorated window lacks. The
            // fullscreen toggle sends Fullscreen back to Floating and sends any other placement,
            // Maximized included, to Fullscreen.
            val controls = WindowControls(
                onClose = ::exitApplication,
                onMinimize = { state.isMinimized = true },
                onToggleFullscreen = {
                    state.placement = if (state.placement == WindowPlacement.Fullscreen) WindowPlacement.Floating else WindowPlacement.Fullscreen
                },
                window = window,
            )
            // Everything composed inside reads the window controls through LocalWindowControls.
            CompositionLocalProvider(LocalWindowControls provides controls) {
                ComposableSingletons.MainKt.surfaceContent()
            }
        }
    }
}

/*
 * Builds the root Compose UI: it reads the saved theme and UI scale preferences, picks a palette,
 * and shows a splash screen until authentication has finished loading and at least 1.2 seconds
 * have passed. After that it shows either the login screen or the main navigation with its
 * injected view models. Theme and scale changes made in navigation are written to the token
 * storage and to local state, which recomposes the tree with the new palette or density. On
 * desktop the content sits in a draggable area with window buttons on top, and the whole tree runs
 * under a density that uses the manual scale or an OS-detected one.
 */
package ru.jalretec.finkeeper

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import org.koin.compose.koinInject
import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker
import ru.jalretec.finkeeper.data.remote.TokenStorage
import ru.jalretec.finkeeper.ui.UiScale
import ru.jalretec.finkeeper.ui.navigation.AppNavigation
import ru.jalretec.finkeeper.ui.navigation.DesktopWindowControls
import ru.jalretec.finkeeper.ui.screens.LoginScreen
import ru.jalretec.finkeeper.ui.screens.SplashScreen
import ru.jalretec.finkeeper.ui.theme.FinKeeperTheme
import ru.jalretec.finkeeper.ui.theme.ThemePalette
import ru.jalretec.finkeeper.ui.viewmodel.AuthViewModel
import ru.jalretec.finkeeper.ui.viewmodel.CategoriesViewModel
import ru.jalretec.finkeeper.ui.viewmodel.DashboardViewModel
import ru.jalretec.finkeeper.ui.viewmodel.MonthViewModel
import ru.jalretec.finkeeper.ui.viewmodel.SavingsViewModel
import ru.jalretec.finkeeper.ui.viewmodel.SettingsViewModel
import ru.jalretec.finkeeper.util.DraggableArea
import ru.jalretec.finkeeper.util.LocalWindowControls
import ru.jalretec.finkeeper.util.detectSystemUiScale
import ru.jalretec.finkeeper.util.isDesktop

@Composable
fun App() {
    val tokenStorage: TokenStorage = koinInject()
    val analyticsTracker: AnalyticsTracker = koinInject()
    // Both preferences are read from storage only once, into remembered state. Later changes
    // arrive only through the callbacks passed to AppNavigation, and those callbacks update both
    // storage and this state.
    var themeMode by remember { mutableStateOf(tokenStorage.getThemeMode()) }
    var uiScalePref by remember { mutableStateOf(tokenStorage.getUiScale()) }

    // The stored strings do not match the palette names ("dark" gives Cyberpunk, "night" gives
    // Dark), so keep this mapping in step with whatever values the settings screen writes. Any
    // unknown or missing mode falls back to the system dark setting.
    val palette = when (themeMode) {
        "dark_night" -> ThemePalette.DarkNight
        "dark" -> ThemePalette.Cyberpunk
        "light" -> ThemePalette.Light
        "night" -> ThemePalette.Dark
        "blue_ocean" -> ThemePalette.BlueOcean
        else -> if (isSystemInDarkTheme()) ThemePalette.Dark else ThemePalette.Light
    }
    // The themed tree is kept as a lambda so that the same content can be rendered either inside
    // the desktop density provider or directly.
    val themedContent: @Composable () -> Unit = {
        FinKeeperTheme(palette) {
        val authViewModel: AuthViewModel = koinInject()
        val authState by authViewModel.state.collectAsState()
        var isSplashTimeFinished by remember { mutableStateOf(false) }

        // Таймер минимум 1.2 секунды для Splash Screen
        LaunchedEffect(Unit) {
            kotlinx.coroutines.delay(1200)
            isSplashTimeFinished = true
        }

        val content: @Composable () -> Unit = {
            if (authState.isLoading || !isSplashTimeFinished) {
                SplashScreen(BuildConfig.APP_VERSION)
            } else {
                if (authState.user == null) {
                    // Трекаем показ экрана входа
                    LaunchedEffect(Unit) {
                        analyticsTracker.logEvent("screen_view", mapOf("screen" to "login"))
                    }
                    LoginScreen(
                        state = authState,
                        startInRegister = false,
                        onLogin = { username, password -> authViewModel.login(username, password) },
                        onRegister = { username, password -> authViewModel.register(username, password) },
                        onSocialLogin = { provider -> authViewModel.loginWithSocial(provider) },
                        onRecoverPassword = { email -> authViewModel.requestPasswordRecovery(email) },
                        onConfirmRecovery = { token, newPwd, onSuccess -> authViewModel.confirmPasswordRecovery(token, newPwd, onSuccess) },
                        onClearError = { authViewModel.clearError() },
                        onServerChange = { url -> authViewModel.updateServerUrl(url) },
                        initialServerUrl = authViewModel.getCurrentServerUrl(),
                    )
                } else {
                    // The main view models are resolved only in this branch, that is, after a user
                    // is present.
                    val dashboardViewModel: DashboardViewModel = koinInject()
                    val monthViewModel: MonthViewModel = koinInject()
                    val categoriesViewModel: CategoriesViewModel = koinInject()
                    val savingsViewModel: SavingsViewModel = koinInject()
                    val settingsViewModel: SettingsViewModel = koinInject()

                    AppNavigation(
                        authViewModel = authViewModel,
                        dashboardViewModel = dashboardViewModel,
                        monthViewModel = monthViewModel,
                        categoriesViewModel = categoriesViewModel,
                        savingsViewModel = savingsViewModel,
                        settingsViewModel = settingsViewModel,
                        themeMode = themeMode,
                        onThemeChange = { mode ->
                            tokenStorage.setThemeMode(mode)
                            themeMode = mode
                            // Трекаем смену темы
                            analyticsTracker.logEvent("theme_changed", mapOf("theme" to mode))
                        },
                        uiScale = uiScalePref,
                        onUiScaleChange = { pref -> tokenStorage.setUiScale(pref); uiScalePref = pref },
                    )
                }
            }
        }

        // На десктопе оборачиваем весь интерфейс в DraggableArea и добавляем кнопки управления окном
        if (isDesktop()) {
            val windowControls = LocalWindowControls.current
            Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                // Контент под панелью — драг окна по любой «пустой» области
                DraggableArea {
                    Box(modifier = Modifier.fillMaxSize()) { content() }
                }
                // Кнопки свернуть/разворот/закрыть — поверх драг-зоны, чтобы клики доходили
                DesktopWindowControls(
                    onClose = windowControls.onClose,
                    onMinimize = windowControls.onMinimize,
                    onToggleFullscreen = windowControls.onToggleFullscreen,
                    modifier = Modifier.align(Alignment.TopEnd),
                )
            }
        } else {
            content()
        }
        }
    }

    if (isDesktop()) {
        // Ручной масштаб из настроек, иначе авто-масштаб ОС (HiDPI) → итоговая плотность.
        val base = LocalDensity.current
        // The detected OS scale is divided by the current density so that HiDPI scaling is not
        // applied twice. For example, an OS scale of 1.5 with a base density of 1.5 gives
        // nearestStep(1.0). This is recomputed only when the base density changes, and it falls
        // back to UiScale.DEFAULT when detection returns null.
        val autoMultiplier = remember(base.density) {
            detectSystemUiScale()?.let { UiScale.nearestStep(it / base.density) } ?: UiScale.DEFAULT
        }
        // A manual setting always overrides the automatic one. For example, with a base density of
        // 1.0 and a preference of 1.25, layouts render at density 1.25, while fontScale is kept so
        // the system text scaling still stacks on top.
        val effective = uiScalePref ?: autoMultiplier
        CompositionLocalProvider(
            LocalDensity provides Density(density = base.density * effective, fontScale = base.fontScale),
        ) {
            themedContent()
        }
    } else {
        // On other platforms the system density is used unchanged, so uiScalePref has no effect
        // here beyond being passed to navigation.
        themedContent()
    }
}

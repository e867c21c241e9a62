/*
 * Lays out the main app shell: a navigation rail on the left and the selected screen to its right.
 * The selected tab is a plain index in remembered state. Rail items set it, TabIcon picks the icon
 * for it, and a when block composes the matching screen with its view model. Theme and scale
 * settings pass straight through to the settings screen. A separate logout item at the bottom of
 * the rail calls the auth view model and never becomes selected.
 */
package ru.jalretec.finkeeper.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalretec.finkeeper.ui.components.IconCalendar
import ru.jalretec.finkeeper.ui.components.IconDashboard
import ru.jalretec.finkeeper.ui.components.IconLogOut
import ru.jalretec.finkeeper.ui.components.IconPiggyBank
import ru.jalretec.finkeeper.ui.components.IconReceipt
import ru.jalretec.finkeeper.ui.components.IconSettings
import ru.jalretec.finkeeper.ui.screens.CategoriesScreen
import ru.jalretec.finkeeper.ui.screens.DashboardScreen
import ru.jalretec.finkeeper.ui.screens.MonthScreen
import ru.jalretec.finkeeper.ui.screens.SavingsScreen
import ru.jalretec.finkeeper.ui.screens.SettingsScreen
import ru.jalretec.finkeeper.ui.viewmodel.AuthViewModel
import ru.jalretec.finkeeper.ui.viewmodel.CategoriesViewModel
import ru.jalretec.finkeeper.ui.viewmodel.DashboardViewModel
import ru.jalretec.finkeeper.ui.viewmodel.MonthViewModel
import ru.jalretec.finkeeper.ui.viewmodel.SavingsViewModel
import ru.jalretec.finkeeper.ui.viewmodel.SettingsViewModel

/**
 * List order defines the tab indices: indices 0 to 4 must line up with the branches in TabIcon and
 * in the screen switch below, where the last entry falls to else.
 */
private val tabTitles = listOf("Обзор", "Месяц", "Категории", "Копилка", "Настройки")

@Composable
fun AppNavigation(
    authViewModel: AuthViewModel,
    dashboardViewModel: DashboardViewModel,
    monthViewModel: MonthViewModel,
    categoriesViewModel: CategoriesViewModel,
    savingsViewModel: SavingsViewModel,
    settingsViewModel: SettingsViewModel,
    themeMode: String?,
    onThemeChange: (String) -> Unit,
    uiScale: Float?,
    onUiScaleChange: (Float?) -> Unit,
) {
    // Starts on the first tab; the index is kept only while AppNavigation stays in composition.
    var selected by remember { mutableIntStateOf(0) }
    Row(modifier = Modifier.fillMaxSize()) {
        NavigationRail(
            modifier = Modifier.fillMaxHeight(),
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            Spacer(Modifier.height(28.dp))
            // Each item compares its own index with selected, so exactly one tab shows as
            // selected.
            tabTitles.forEachIndexed { index, title ->
                NavigationRailItem(
                    selected = selected == index,
                    onClick = { selected = index },
                    icon = { TabIcon(index, selected == index) },
                    label = { Text(title) },
                )
            }
            // Takes the remaining height, pushing the logout item to the bottom of the rail.
            Spacer(Modifier.weight(1f))
            // Not tied to selected, so tapping it logs out without switching the visible screen.
            NavigationRailItem(
                selected = false,
                onClick = { authViewModel.logout() },
                icon = { IconLogOut(LocalContentColor.current) },
                label = { Text("Выйти") },
            )
        }
        // The top 36 dp stay free for the window buttons App.kt draws over the top right corner.
        Box(modifier = Modifier.weight(1f).fillMaxHeight().padding(top = 36.dp)) {
            // Only the selected screen is composed. Switching tabs drops the other screens'
            // remembered UI state, while the view models, held by the caller, stay the same
            // objects.
            when (selected) {
                0 -> DashboardScreen(dashboardViewModel)
                1 -> MonthScreen(monthViewModel)
                2 -> CategoriesScreen(categoriesViewModel)
                3 -> SavingsScreen(savingsViewModel)
                else -> SettingsScreen(settingsViewModel, authViewModel, themeMode, onThemeChange, uiScale, onUiScaleChange)
            }
        }
    }
}

@Composable
private fun TabIcon(index: Int, isSelected: Boolean) {
    // The rail item supplies this color to its icon slot, so it already reflects the selected or
    // unselected state.
    val color = LocalContentColor.current
    when (index) {
        0 -> IconDashboard(color, isSelected)
        1 -> IconCalendar(color, isSelected)
        2 -> IconReceipt(color, isSelected)
        3 -> IconPiggyBank(color, isSelected)
        else -> IconSettings(color, isSelected)
    }
}

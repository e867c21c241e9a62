/*
 * Small composables supply the dashboard's "Обзор" list header and its fixed-size icons. Each one
 * forwards to a shared component with constant size and colour, so they hold no state and need no
 * call order.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalretec.finkeeper.ui.components.IconChevronLeft
import ru.jalretec.finkeeper.ui.components.IconChevronRight
import ru.jalretec.finkeeper.ui.components.IconScheduleGlass
import ru.jalretec.finkeeper.ui.components.ScreenHeader

/**
 * Header and icon slot content for [DashboardScreen].
 */

@Composable
internal fun LazyItemScope.DashboardOverviewHeader() {
    // The LazyItemScope receiver means this can only be called inside a lazy list item. The zero
    // horizontal padding is passed to the header explicitly.
    ScreenHeader(title = "Обзор", modifier = Modifier.padding(horizontal = 0.dp))
}

@Composable
internal fun RowScope.DashboardChevronLeft() {
    // The RowScope receiver limits both chevrons to Row content. Both use the theme's primary
    // colour at 26 dp.
    IconChevronLeft(color = MaterialTheme.colorScheme.primary, size = 26.dp)
}

@Composable
internal fun RowScope.DashboardChevronRight() {
    IconChevronRight(color = MaterialTheme.colorScheme.primary, size = 26.dp)
}

/**
 * All four planned and forecast icons draw the same glyph at 14 dp. Because they are separate
 * functions, resizing one leaves the others unchanged.
 */
@Composable
internal fun DashboardPlannedExpensesIcon() {
    IconScheduleGlass(size = 14.dp)
}

@Composable
internal fun DashboardPlannedIncomesIcon() {
    IconScheduleGlass(size = 14.dp)
}

@Composable
internal fun DashboardForecastExpensesIcon() {
    IconScheduleGlass(size = 14.dp)
}

@Composable
internal fun DashboardForecastBalanceIcon() {
    IconScheduleGlass(size = 14.dp)
}

package ru.jalretec.finkeeper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import ru.jalretec.finkeeper.ui.components.GlassyCard
import ru.jalretec.finkeeper.ui.components.PullToRefreshWrapper
import ru.jalretec.finkeeper.ui.theme.AppTheme
import ru.jalretec.finkeeper.ui.viewmodel.DashboardViewModel

internal fun monthName(year: Int, month: Int): String =
    Month.of(month).getDisplayName(TextStyle.FULL_STANDALONE, Locale.forLanguageTag("ru"))
        .replaceFirstChar { it.uppercase() } + " $year"

@Composable
fun DashboardScreen(viewModel: DashboardViewModel) {
    val state by viewModel.state.collectAsState()
    val colors = AppTheme.semanticColors
    val summary = state.summary
    LaunchedEffect(Unit) { viewModel.loadData(false) }

    PullToRefreshWrapper(isRefreshing = state.isSyncing, onRefresh = { viewModel.loadData(true) }) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item(key = "header") { DashboardOverviewHeader() }
            item(key = "month") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { viewModel.changeMonth(-1) }) { DashboardChevronLeft() }
                    Text(
                        monthName(state.year, state.month),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    IconButton(onClick = { viewModel.changeMonth(1) }) { DashboardChevronRight() }
                    Text(
                        if (state.isOffline) "Нет связи с сервером: локальные данные" else "",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { viewModel.loadData(true) }, enabled = !state.isSyncing) { Text("Обновить") }
                }
            }
            state.error?.let { message ->
                item(key = "error") { Text(message, color = MaterialTheme.colorScheme.error) }
            }
            item(key = "summary") {
                DashboardCard {
                    Figure("Доходы", summary.income, colors.income)
                    Figure("Расходы", summary.expenses, colors.expense)
                    Figure("Отложено в копилку", summary.savings, colors.savings)
                    Figure("Баланс", summary.balance, balanceColor(summary.balance), bold = true)
                    Figure("Накопленный баланс", state.cumulativeBalance, balanceColor(state.cumulativeBalance))
                }
            }
            item(key = "planned") {
                DashboardCard {
                    Figure("Запланировано расходов", summary.plannedExpenses, colors.expense) { DashboardPlannedExpensesIcon() }
                    Figure("Запланировано доходов", summary.plannedIncomes, colors.income) { DashboardPlannedIncomesIcon() }
                    Figure("Прогноз расходов", summary.forecastExpenses, colors.expense) { DashboardForecastExpensesIcon() }
                    Figure("Прогноз баланса", summary.forecastBalance, balanceColor(summary.forecastBalance), bold = true) {
                        DashboardForecastBalanceIcon()
                    }
                }
            }
            item(key = "breakdown") {
                DashboardCard {
                    Text("Расходы по категориям", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    if (state.expenseBreakdown.isEmpty()) {
                        Text("Расходов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    state.expenseBreakdown.forEach { entry ->
                        Row {
                            Text(entry.name, modifier = Modifier.weight(1f))
                            Text("${money(entry.amount)} · ${String.format(Locale.forLanguageTag("ru"), "%.1f", entry.percentage)} %")
                        }
                        LinearProgressIndicator(
                            progress = { (entry.percentage / 100).toFloat() },
                            modifier = Modifier.fillMaxWidth(),
                            color = colors.expense,
                        )
                    }
                }
            }
            item(key = "trend") {
                DashboardCard {
                    Text("Динамика", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    state.trend.forEach { item ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(monthName(item.year, item.month), modifier = Modifier.weight(1f))
                            Text("+${money(item.income)}", color = colors.income)
                            Text("−${money(item.expenses)}", color = colors.expense)
                            Text("= ${money(item.balance)}", color = balanceColor(item.balance), fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun balanceColor(value: Double): Color =
    if (value < 0) AppTheme.semanticColors.expense else AppTheme.semanticColors.income

@Composable
private fun DashboardCard(content: @Composable () -> Unit) {
    GlassyCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}

@Composable
internal fun Figure(label: String, value: Double, color: Color, bold: Boolean = false, icon: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        icon()
        Text(label, modifier = Modifier.weight(1f))
        Text(money(value), color = color, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
    }
}

package ru.jalretec.finkeeper.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalretec.finkeeper.data.model.SavingsGoal
import ru.jalretec.finkeeper.ui.components.GlassyCard
import ru.jalretec.finkeeper.ui.components.IconCheckMark
import ru.jalretec.finkeeper.ui.components.IconTrash
import ru.jalretec.finkeeper.ui.components.ScreenHeader
import ru.jalretec.finkeeper.ui.theme.AppTheme
import ru.jalretec.finkeeper.ui.viewmodel.SavingsViewModel
import ru.jalretec.finkeeper.ui.viewmodel.progress

@Composable
fun SavingsScreen(viewModel: SavingsViewModel) {
    val state by viewModel.state.collectAsState()
    // The goal and whether the amount is a deposit.
    var amountFor by remember { mutableStateOf<Pair<SavingsGoal, Boolean>?>(null) }
    var deleteFor by remember { mutableStateOf<SavingsGoal?>(null) }
    val listState = rememberLazyListState()
    LaunchedEffect(Unit) { viewModel.loadData(false) }
    LaunchedEffect(state.error) { if (state.error != null) listState.animateScrollToItem(0) }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "header") {
            ScreenHeader("Копилка") {
                TextButton(onClick = { viewModel.loadData(true) }) { Text("Обновить") }
            }
        }
        state.error?.let { message ->
            item(key = "error") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::clearError) { Text("OK") }
                }
            }
        }
        item(key = "create") { CreateGoalForm(viewModel::createGoal) }
        if (!state.isLoading && state.goals.isEmpty()) {
            item(key = "empty") { Text("Копилок пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(state.goals, key = { it.id }) { goal ->
            GoalCard(
                goal,
                onDeposit = { amountFor = goal to true },
                onWithdraw = { amountFor = goal to false },
                onDelete = { deleteFor = goal },
            )
        }
    }

    amountFor?.let { (goal, isDeposit) ->
        AmountDialog(
            title = (if (isDeposit) "Пополнить «" else "Снять из «") + goal.name + "»",
            onConfirm = { if (isDeposit) viewModel.deposit(goal.id, it) else viewModel.withdraw(goal.id, it) },
            onDismiss = { amountFor = null },
        )
    }
    deleteFor?.let { goal ->
        AlertDialog(
            onDismissRequest = { deleteFor = null },
            title = { Text("Удалить копилку «${goal.name}»?") },
            text = { Text("Удалить можно только пустую копилку.") },
            confirmButton = { TextButton(onClick = { viewModel.deleteGoal(goal.id); deleteFor = null }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { deleteFor = null }) { Text("Отмена") } },
        )
    }
}

@Composable
private fun GoalCard(goal: SavingsGoal, onDeposit: () -> Unit, onWithdraw: () -> Unit, onDelete: () -> Unit) {
    val colors = AppTheme.semanticColors
    GlassyCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(goal.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (goal.isAchieved == 1) {
                    IconCheckMark(colors.income)
                    Text("Цель достигнута", color = colors.income, style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    "${money(goal.currentAmount)} / ${money(goal.targetAmount)}",
                    modifier = Modifier.weight(1f),
                    color = colors.savings,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
                IconButton(onClick = onDelete) { IconTrash(MaterialTheme.colorScheme.error) }
            }
            LinearProgressIndicator(
                progress = { goal.progress },
                modifier = Modifier.fillMaxWidth(),
                color = colors.savings,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${(goal.progress * 100).toInt()}%", modifier = Modifier.weight(1f))
                OutlinedButton(onClick = onWithdraw, enabled = goal.currentAmount > 0) { Text("Снять") }
                Button(onClick = onDeposit) { Text("Пополнить") }
            }
        }
    }
}

@Composable
private fun CreateGoalForm(onCreate: (String, String) -> Unit) {
    var name by remember { mutableStateOf("") }
    var target by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("Новая копилка") }, singleLine = true)
        OutlinedTextField(target, { target = it }, Modifier.width(160.dp), label = { Text("Цель, ₽") }, singleLine = true)
        Button(onClick = {
            onCreate(name, target)
            name = ""
            target = ""
        }) { Text("Создать") }
    }
}

@Composable
private fun AmountDialog(title: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    var amount by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(amount, { amount = it }, label = { Text("Сумма") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(amount); onDismiss() }) { Text("Готово") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

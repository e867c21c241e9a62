package ru.jalretec.finkeeper.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalretec.finkeeper.BuildConfig
import ru.jalretec.finkeeper.data.model.SocialProvider
import ru.jalretec.finkeeper.ui.components.GlassyButton
import ru.jalretec.finkeeper.ui.components.GlassyButtonStyle
import ru.jalretec.finkeeper.ui.components.GlassyCard
import ru.jalretec.finkeeper.ui.components.IconEyeToggle
import ru.jalretec.finkeeper.ui.viewmodel.AuthState

@Composable
fun LoginScreen(
    state: AuthState,
    startInRegister: Boolean,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String) -> Unit,
    onSocialLogin: (String) -> Unit,
    onRecoverPassword: (String) -> Unit,
    onConfirmRecovery: (String, String, () -> Unit) -> Unit,
    onClearError: () -> Unit,
    onServerChange: (String) -> Unit,
    initialServerUrl: String,
) {
    var isRegister by remember { mutableStateOf(startInRegister) }
    var isRecovery by remember { mutableStateOf(false) }
    var showServerDialog by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val clearError = { if (state.error != null) onClearError() }
    val edit: (String, (String) -> Unit) -> Unit = { value, set ->
        set(value)
        clearError()
    }
    val submit = { if (isRegister) onRegister(username, password) else onLogin(username, password) }

    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(start = 24.dp, end = 24.dp, top = 48.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "FinKeeper",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.height(20.dp))
            GlassyCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (isRecovery) {
                        RecoveryForm(state, onRecoverPassword, onConfirmRecovery, onClearError, edit) {
                            isRecovery = false
                            password = ""
                            onClearError()
                        }
                    } else {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ModeButton("Вход", !isRegister) { isRegister = false; clearError() }
                            ModeButton("Регистрация", isRegister) { isRegister = true; clearError() }
                        }
                        AnimatedVisibility(visible = isRegister, content = ComposableSingletonsLoginScreen.registrationHint)
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(
                            value = username,
                            onValueChange = { edit(it) { v -> username = v } },
                            label = { Text("Имя пользователя") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        PasswordField(password, "Пароль", { edit(it) { v -> password = v } }, submit)
                        state.recoveryMessage?.let { InfoText(it) }
                        ErrorText(state.error, onClearError)
                        Spacer(Modifier.height(16.dp))
                        GlassyButton(
                            onClick = submit,
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            text = if (isRegister) "Зарегистрироваться" else "Войти",
                            isLoading = state.isSubmitting,
                            style = GlassyButtonStyle.Solid,
                            textColor = MaterialTheme.colorScheme.onPrimary,
                        )
                        SocialButtons(state.socialProviders.filter { it.enabled }, !state.isSubmitting, onSocialLogin)
                        TextButton(
                            onClick = { isRecovery = true; clearError() },
                            content = ComposableSingletonsLoginScreen.forgotPasswordButtonContent,
                        )
                    }
                }
            }
            if (BuildConfig.SHOW_SERVER_SETTINGS) {
                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = { showServerDialog = true },
                    content = ComposableSingletonsLoginScreen.serverSettingsButtonContent,
                )
            }
        }
    }

    if (showServerDialog) {
        var url by remember { mutableStateOf(initialServerUrl) }
        AlertDialog(
            onDismissRequest = { showServerDialog = false },
            title = { Text("Адрес сервера") },
            text = {
                OutlinedTextField(value = url, onValueChange = { url = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
            },
            confirmButton = {
                TextButton(
                    onClick = { onServerChange(url); showServerDialog = false },
                    enabled = url.isNotBlank(),
                ) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { showServerDialog = false }) { Text("Отмена") } },
        )
    }
}

@Composable
private fun RecoveryForm(
    state: AuthState,
    onRecoverPassword: (String) -> Unit,
    onConfirmRecovery: (String, String, () -> Unit) -> Unit,
    onClearError: () -> Unit,
    edit: (String, (String) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    Text(
        text = "Восстановление пароля",
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurface,
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = email,
        onValueChange = { edit(it) { v -> email = v } },
        label = { Text("Email") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    GlassyButton(
        onClick = { onRecoverPassword(email) },
        modifier = Modifier.fillMaxWidth().height(44.dp),
        text = "Отправить код",
        isLoading = state.isSubmitting,
        style = GlassyButtonStyle.Solid,
        textColor = MaterialTheme.colorScheme.onPrimary,
    )
    state.recoveryMessage?.let { InfoText(it) }
    state.recoveryDebugToken?.let { debugToken ->
        TextButton(onClick = { token = debugToken }, content = ComposableSingletonsLoginScreen.debugTokenButtonContent)
    }
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = token,
        onValueChange = { edit(it) { v -> token = v } },
        label = { Text("Код из письма") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(8.dp))
    val confirm = { onConfirmRecovery(token, newPassword, onClose) }
    PasswordField(newPassword, "Новый пароль", { edit(it) { v -> newPassword = v } }, confirm)
    ErrorText(state.error, onClearError)
    Spacer(Modifier.height(12.dp))
    GlassyButton(
        onClick = confirm,
        modifier = Modifier.fillMaxWidth().height(44.dp),
        text = "Сменить пароль",
        isLoading = state.isSubmitting,
        style = GlassyButtonStyle.Solid,
        textColor = MaterialTheme.colorScheme.onPrimary,
    )
    TextButton(onClick = onClose) { Text("Назад ко входу") }
}

@Composable
private fun ModeButton(text: String, selected: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            text = text,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun PasswordField(value: String, label: String, onValueChange: (String) -> Unit, onDone: () -> Unit) {
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                IconEyeToggle(visible = visible, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun InfoText(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ErrorText(error: String?, onClearError: () -> Unit) {
    if (error == null) return
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = error,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onClearError) { Text("✕", color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun SocialButtons(providers: List<SocialProvider>, enabled: Boolean, onSocialLogin: (String) -> Unit) {
    if (providers.isEmpty()) return
    Spacer(Modifier.height(12.dp))
    Text("или войдите через", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(8.dp))
    if (providers.size == 1) {
        val provider = providers.single()
        GlassyButton(
            onClick = { onSocialLogin(provider.id) },
            modifier = Modifier.fillMaxWidth().height(44.dp),
            text = provider.displayName ?: provider.id,
            enabled = enabled,
            icon = socialIcon(provider.id, small = true),
            color = MaterialTheme.colorScheme.surfaceVariant,
            textColor = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        providers.forEach { provider ->
            val icon = socialIcon(provider.id, small = false)
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable(enabled = enabled) { onSocialLogin(provider.id) },
                contentAlignment = Alignment.Center,
            ) {
                if (icon != null) {
                    icon()
                } else {
                    Text(
                        text = (provider.displayName ?: provider.id).take(1).uppercase(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

private fun socialIcon(providerId: String, small: Boolean): (@Composable () -> Unit)? = when (providerId.lowercase()) {
    "google" -> if (small) ComposableSingletonsLoginScreen.googleIconSmall else ComposableSingletonsLoginScreen.googleIconFill
    "yandex" -> if (small) ComposableSingletonsLoginScreen.yandexIconSmall else ComposableSingletonsLoginScreen.yandexIconFill
    else -> null
}

/** Placeholder art for the provider icons, which the project does not ship. */
@Composable
internal fun GoogleSocialIcon(modifier: Modifier = Modifier) = LetterCircleIcon("G", Color(0xFF4285F4), modifier)

@Composable
internal fun YandexSocialIcon(modifier: Modifier = Modifier) = LetterCircleIcon("Я", Color(0xFFFC3F1D), modifier)

@Composable
private fun LetterCircleIcon(letter: String, color: Color, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    Canvas(modifier = modifier) {
        drawCircle(color)
        val layout = measurer.measure(
            letter,
            TextStyle(color = Color.White, fontSize = (size.minDimension * 0.55f).toSp(), fontWeight = FontWeight.Bold),
        )
        drawText(layout, topLeft = Offset((size.width - layout.size.width) / 2f, (size.height - layout.size.height) / 2f))
    }
}

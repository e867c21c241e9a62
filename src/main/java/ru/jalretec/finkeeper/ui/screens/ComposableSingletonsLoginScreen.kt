/*
 * Holds fixed composable lambdas used as content slots on a login screen, such as button labels,
 * social-sign-in icons and a registration hint. Each is a field of one object, so callers pass the
 * same lambda instance each time instead of building a new one on every composition.
 */
package ru.jalretec.finkeeper.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalretec.finkeeper.ui.components.IconServerNodeGlass

internal object ComposableSingletonsLoginScreen {
  /**
   * The RowScope receiver makes this fit a button's content slot, with icon, 6 dp gap and text
   * laid out in a row. The text uses onBackground at 70% alpha, so it reads dimmer than the main
   * content.
   */
  @JvmField
  val serverSettingsButtonContent: @Composable RowScope.() -> Unit = @Composable {
    IconServerNodeGlass(16.dp)
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "Настройки сервера",
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
        style = MaterialTheme.typography.bodySmall
    )
  }

  /**
   * Fills whatever size the caller's container gives it, while the 22 dp variants below fix their
   * own size.
   */
  @JvmField
  val googleIconFill: @Composable () -> Unit = @Composable {
    GoogleSocialIcon(
        modifier = Modifier.fillMaxSize()
    )
  }

  @JvmField
  val yandexIconFill: @Composable () -> Unit = @Composable {
    YandexSocialIcon(
        modifier = Modifier.fillMaxSize()
    )
  }

  @JvmField
  val yandexIconSmall: @Composable () -> Unit = @Composable {
    YandexSocialIcon(
        modifier = Modifier.size(22.dp)
    )
  }

  @JvmField
  val googleIconSmall: @Composable () -> Unit = @Composable {
    GoogleSocialIcon(
        modifier = Modifier.size(22.dp)
    )
  }

  /**
   * This can only be invoked with an AnimatedVisibilityScope receiver, such as the content of
   * AnimatedVisibility, which decides when the hint is shown.
   */
  @JvmField
  val registrationHint: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
    Text(
        text = "При регистрации сразу создаётся новый аккаунт и активная сессия.",
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall
    )
  }

  /**
   * Primary color makes this read as a link, while the debug-token content below sets no color and
   * keeps the button's default.
   */
  @JvmField
  val forgotPasswordButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Забыли пароль?",
        color = MaterialTheme.colorScheme.primary
    )
  }

  @JvmField
  val debugTokenButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Text(
        text = "Использовать отладочный токен"
    )
  }
}

/*
 * Lets composable code read the semantic colors currently provided through LocalSemanticColors, so
 * it must run inside composition.
 */
package ru.jalretec.finkeeper.ui.theme

import androidx.compose.runtime.Composable

object AppTheme {
    val semanticColors: AppSemanticColors
        @Composable get() = LocalSemanticColors.current
}

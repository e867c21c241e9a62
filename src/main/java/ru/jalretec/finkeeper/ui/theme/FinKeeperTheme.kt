/*
 * Maps each ThemePalette to a Material colour scheme and to a set of finance colours that Material
 * has no slot for, then provides both to a composable subtree. FinKeeperTheme picks the pair,
 * copies the scheme so its container surfaces use the palette's own surface colours, and publishes
 * the finance set through LocalSemanticColors next to MaterialTheme. DarkNight and BlueOcean have
 * their own schemes but reuse the dark finance set. Content reads the finance colours with
 * LocalSemanticColors.current, and outside FinKeeperTheme that local falls back to the light set.
 */
package ru.jalretec.finkeeper.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

@Immutable
data class AppSemanticColors(
    val income: Color,
    val expense: Color,
    val savings: Color,
    val warning: Color,
    val success: Color,
)

private val LightSemantic = AppSemanticColors(
    income = Color(0xFF16A34A),
    expense = Color(0xFFDC2626),
    savings = Color(0xFF7C3AED),
    warning = Color(0xFFD97706),
    success = Color(0xFF059669),
)

private val DarkSemantic = AppSemanticColors(
    income = Color(0xFF4ADE80),
    expense = Color(0xFFF87171),
    savings = Color(0xFFA78BFA),
    warning = Color(0xFFFBBF24),
    success = Color(0xFF34D399),
)

/**
 * In this palette success repeats the income value, so the two roles look the same here.
 */
private val CyberpunkSemantic = AppSemanticColors(
    income = Color(0xFF00FF9C),
    expense = Color(0xFFFF3864),
    savings = Color(0xFF00E5FF),
    warning = Color(0xFFFFD600),
    success = Color(0xFF00FF9C),
)

/**
 * A static local recomposes the whole provided subtree when its value changes, rather than
 * tracking individual readers. LightSemantic is the fallback when no provider sits above the
 * reader.
 */
val LocalSemanticColors = staticCompositionLocalOf { LightSemantic }

/**
 * Roles not named here keep lightColorScheme's defaults. The dark-based schemes below keep
 * darkColorScheme's defaults in the same way.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF1E3A8A),
    secondary = Color(0xFF0D9488),
    background = Color(0xFFF5F7FB),
    onBackground = Color(0xFF111827),
    surface = Color.White,
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFE5E7EB),
    onSurfaceVariant = Color(0xFF4B5563),
)

private val DarkScheme = darkColorScheme(
    primary = Color(0xFF60A5FA),
    onPrimary = Color(0xFF0B1220),
    primaryContainer = Color(0xFF1E3A8A),
    onPrimaryContainer = Color(0xFFDBEAFE),
    secondary = Color(0xFF2DD4BF),
    background = Color(0xFF111827),
    onBackground = Color(0xFFE5E7EB),
    surface = Color(0xFF1F2937),
    onSurface = Color(0xFFF3F4F6),
    surfaceVariant = Color(0xFF374151),
    onSurfaceVariant = Color(0xFFD1D5DB),
)

/**
 * Cyberpunk is the only scheme here that sets onSecondary. The others leave it at the Material
 * default.
 */
private val CyberpunkScheme = darkColorScheme(
    primary = Color(0xFFFF2E97),
    onPrimary = Color(0xFF14001F),
    primaryContainer = Color(0xFF4A0D3A),
    onPrimaryContainer = Color(0xFFFFD1E8),
    secondary = Color(0xFF00E5FF),
    onSecondary = Color(0xFF001F24),
    background = Color(0xFF0D0221),
    onBackground = Color(0xFFEDE7FF),
    surface = Color(0xFF1A0B3B),
    onSurface = Color(0xFFEDE7FF),
    surfaceVariant = Color(0xFF2A1458),
    onSurfaceVariant = Color(0xFFC9B8FF),
)

private val DarkNightScheme = darkColorScheme(
    primary = Color(0xFFBB86FC),
    onPrimary = Color(0xFF1A0033),
    primaryContainer = Color(0xFF3700B3),
    onPrimaryContainer = Color(0xFFEADDFF),
    secondary = Color(0xFF03DAC6),
    background = Color.Black,
    onBackground = Color(0xFFE6E6E6),
    surface = Color(0xFF0E0E10),
    onSurface = Color(0xFFE6E6E6),
    surfaceVariant = Color(0xFF1C1C20),
    onSurfaceVariant = Color(0xFFB8B8C0),
)

private val BlueOceanScheme = darkColorScheme(
    primary = Color(0xFF4FC3F7),
    onPrimary = Color(0xFF002235),
    primaryContainer = Color(0xFF01579B),
    onPrimaryContainer = Color(0xFFD6F0FF),
    secondary = Color(0xFF4DD0E1),
    background = Color(0xFF0B2545),
    onBackground = Color(0xFFE3F2FD),
    surface = Color(0xFF13315C),
    onSurface = Color(0xFFE3F2FD),
    surfaceVariant = Color(0xFF1D4370),
    onSurfaceVariant = Color(0xFFB3D4F0),
)

/** Cards and sheets take the palette's own surfaces instead of Material's neutral greys. */
private fun ColorScheme.withSurfaces() = copy(
    surfaceContainerLowest = surface,
    surfaceContainerLow = surface,
    surfaceContainer = surface,
    surfaceContainerHigh = surfaceVariant,
    surfaceContainerHighest = surfaceVariant,
)

@Composable
fun FinKeeperTheme(palette: ThemePalette, content: @Composable () -> Unit) {
    // The when is used as a value, so it must cover every ThemePalette. A palette added later will
    // not compile until it gets a row here.
    val (scheme, semantic) = when (palette) {
        ThemePalette.Light -> LightScheme to LightSemantic
        ThemePalette.Dark -> DarkScheme to DarkSemantic
        ThemePalette.Cyberpunk -> CyberpunkScheme to CyberpunkSemantic
        ThemePalette.DarkNight -> DarkNightScheme to DarkSemantic
        ThemePalette.BlueOcean -> BlueOceanScheme to DarkSemantic
    }
    // The window's Surface sits outside the theme, so plain text takes its colour from here.
    CompositionLocalProvider(LocalSemanticColors provides semantic, LocalContentColor provides scheme.onBackground) {
        MaterialTheme(colorScheme = scheme.withSurfaces(), content = content)
    }
}

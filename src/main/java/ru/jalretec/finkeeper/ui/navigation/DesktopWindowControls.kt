/*
 * Draws three small circular buttons for an undecorated window: minimize, fullscreen toggle and
 * close, from left to right. Each glyph is painted on a Canvas in fractions of the button size, so
 * the shapes scale with the 24 dp circle. The callbacks only forward clicks; the caller decides
 * what they do to the window.
 */
package ru.jalretec.finkeeper.ui.navigation

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Minimize, fullscreen and close buttons for the undecorated window. */
@Composable
fun DesktopWindowControls(
    onClose: () -> Unit,
    onMinimize: () -> Unit,
    onToggleFullscreen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Theme colors, so the minimize and fullscreen glyphs follow the current color scheme.
    val fg = MaterialTheme.colorScheme.onSurface
    val bg = MaterialTheme.colorScheme.surfaceVariant
    Row(modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        WindowButton(bg, onMinimize) {
            // A short bar at 62% of the height, running from 30% to 70% of the width. On the 24 dp
            // button that is about 7.2 dp to 16.8 dp, just below the center.
            drawLine(fg, Offset(size.width * 0.3f, size.height * 0.62f), Offset(size.width * 0.7f, size.height * 0.62f), 2.dp.toPx(), StrokeCap.Round)
        }
        WindowButton(bg, onToggleFullscreen) {
            // A square outline spanning the middle 40% in both directions.
            drawRect(fg, Offset(size.width * 0.3f, size.height * 0.3f), Size(size.width * 0.4f, size.height * 0.4f), style = Stroke(1.5.dp.toPx()))
        }
        // The close button uses a fixed color and white strokes instead of theme colors.
        WindowButton(Color(0xFFE5484D), onClose) {
            val w = 2.dp.toPx()
            // Two diagonals between 32% and 68% of the size form a cross.
            drawLine(Color.White, Offset(size.width * 0.32f, size.height * 0.32f), Offset(size.width * 0.68f, size.height * 0.68f), w, StrokeCap.Round)
            drawLine(Color.White, Offset(size.width * 0.68f, size.height * 0.32f), Offset(size.width * 0.32f, size.height * 0.68f), w, StrokeCap.Round)
        }
    }
}

@Composable
private fun WindowButton(background: Color, onClick: () -> Unit, glyph: DrawScope.() -> Unit) {
    // The clip comes before background and clickable, so both the fill and the click ripple stay
    // inside the circle.
    Canvas(Modifier.size(24.dp).clip(CircleShape).background(background).clickable(onClick = onClick), onDraw = glyph)
}

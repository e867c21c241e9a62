package ru.jalretec.finkeeper.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun IconEyeToggle(
    visible: Boolean,
    color: Color,
    size: Dp = 20.dp,
    modifier: Modifier = Modifier
) {
    // All coordinates scale from the width alone, so a non-square modifier draws a
    // square-proportioned icon anchored at the top-left, clipped or leaving space below.
    Canvas(modifier = modifier.size(size)) {
        val w = this@Canvas.size.width
        // Stroke width is 8% of the side; on the 20.dp default that is 1.6.dp, and the iris ring
        // and slash derive from it.
        val sw = w * 0.08f

        // almond eye shape
        val eye = Path().apply {
            moveTo(w * 0.10f, w * 0.50f)
            // Upper lid: control points at 0.24 bend the curve above the 0.50 midline.
            cubicTo(
                x1 = w * 0.24f, y1 = w * 0.24f,
                x2 = w * 0.76f, y2 = w * 0.24f,
                x3 = w * 0.90f, y3 = w * 0.50f
            )
            // Lower lid mirrors the upper one across the midline, returning to the starting point.
            cubicTo(
                x1 = w * 0.76f, y1 = w * 0.76f,
                x2 = w * 0.24f, y2 = w * 0.76f,
                x3 = w * 0.10f, y3 = w * 0.50f
            )
            close()
        }
        // Fill goes first so the outline drawn next sits on top of the translucent interior.
        drawPath(eye, color.copy(alpha = 0.12f))
        drawPath(eye, color, style = Stroke(width = sw, join = StrokeJoin.Round))

        // iris
        drawCircle(color.copy(alpha = 0.25f), radius = w * 0.135f, center = Offset(w * 0.5f, w * 0.5f))
        drawCircle(color, radius = w * 0.135f, center = Offset(w * 0.5f, w * 0.5f), style = Stroke(width = sw * 0.9f))
        // pupil highlight
        drawCircle(Color.White.copy(alpha = 0.85f), radius = w * 0.042f, center = Offset(w * 0.54f, w * 0.45f))

        // slash when hidden
        if (!visible) {
            // The slash is drawn last so it crosses over the eye and iris; it is slightly thicker
            // than the outline.
            drawLine(
                color = color,
                start = Offset(w * 0.18f, w * 0.82f),
                end = Offset(w * 0.82f, w * 0.18f),
                strokeWidth = sw * 1.15f,
                cap = StrokeCap.Round
            )
        }
    }
}

/** Check-mark with soft glow ring. */
@Composable
fun IconCheckMark(
    color: Color,
    size: Dp = 20.dp,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.size(size)) {
        val w = this@Canvas.size.width
        val sw = w * 0.10f
        // Radius 0.42 leaves room inside the canvas for half of the 0.05 ring stroke.
        drawCircle(color.copy(alpha = 0.14f), radius = w * 0.42f)
        drawCircle(color.copy(alpha = 0.35f), radius = w * 0.42f, style = Stroke(width = w * 0.05f))
        val check = Path().apply {
            moveTo(w * 0.29f, w * 0.51f)
            lineTo(w * 0.44f, w * 0.66f)
            lineTo(w * 0.72f, w * 0.35f)
        }
        drawPath(check, color, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** Three horizontal dots. */
@Composable
fun IconMoreDots(
    color: Color,
    size: Dp = 20.dp,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.size(size)) {
        val w = this@Canvas.size.width
        val rr = w * 0.075f
        val cy = w * 0.5f
        // Dots sit at quarter steps, so spacing stays even at any size.
        drawCircle(color, radius = rr, center = Offset(w * 0.25f, cy))
        drawCircle(color, radius = rr, center = Offset(w * 0.5f, cy))
        drawCircle(color, radius = rr, center = Offset(w * 0.75f, cy))
    }
}

package ru.jalretec.finkeeper.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate

/**
 * Sizes scale from canvas width only, so a non-square canvas keeps proportions by width; centre
 * defaults to the canvas centre.
 */
private fun drawIconInfoGlass(canvas: DrawScope, color: Color) {
    val s = canvas.size.width
    // Radius 0.42 plus half of the 0.08 stroke reaches 0.46, leaving the ring inside the bounds.
    val r = s * 0.42f

    // Полупрозрачная заливка круга и контур
    canvas.drawCircle(
        color = color.copy(alpha = 0.15f),
        radius = r,
    )
    // Drawn after the fill so the outline sits on top of the translucent disc.
    canvas.drawCircle(color = color, radius = r, style = Stroke(s * 0.08f))

    // Блик
    canvas.rotate(-25f, pivot = Offset(s * 0.36f, s * 0.28f)) {
        // Inside rotate, so the highlight is tilted 25 degrees about a point near its own centre.
        drawOval(Color.White.copy(alpha = 0.35f), topLeft = Offset(s * 0.23f, s * 0.22f), size = Size(s * 0.25f, s * 0.11f))
    }

    // Точка над i
    canvas.drawCircle(color = color, radius = s * 0.06f, center = Offset(s * 0.5f, s * 0.33f))
    // Вертикальная линия
    canvas.drawLine(color = color, start = Offset(s * 0.5f, s * 0.46f), end = Offset(s * 0.5f, s * 0.7f), strokeWidth = s * 0.095f, cap = StrokeCap.Round)
}

/**
 * Every bar starts at 0.14 with round caps, so the fill reads as a fraction of the 0.14–0.86
 * track.
 */
private fun drawIconLimitsGaugeGlass(canvas: DrawScope, color: Color) {
    val s = canvas.size.width
    val cap = StrokeCap.Round
    val sw = s * 0.095f

    // Два бара лимитов с бегунками
    val yTop = s * 0.33f
    val yBot = s * 0.68f

    // Фон
    canvas.drawLine(color.copy(alpha = 0.3f), Offset(s * 0.14f, yTop), Offset(s * 0.86f, yTop), strokeWidth = s * 0.085f, cap = cap)
    // Сплошная заливка
    canvas.drawLine(Color(0xFF10B981), Offset(s * 0.14f, yTop), Offset(s * 0.62f, yTop), strokeWidth = sw, cap = cap)
    // Бегунок
    canvas.drawCircle(color = Color(0xFFA7F3D0), s * 0.125f, center = Offset(s * 0.64f, yTop))
    // The outline repeats the knob fill's radius so the stroke straddles its edge.
    canvas.drawCircle(color = Color(0xFF059669), s * 0.125f, center = Offset(s * 0.64f, yTop), style = Stroke(s * 0.06f))

    canvas.drawLine(color.copy(alpha = 0.3f), Offset(s * 0.14f, yBot), Offset(s * 0.86f, yBot), strokeWidth = s * 0.085f, cap = cap)
    // Ends at 0.38, the same x as the knob below, so the fill reaches the knob centre.
    canvas.drawLine(Color(0xFFF59E0B), Offset(s * 0.14f, yBot), Offset(s * 0.38f, yBot), strokeWidth = sw, cap = cap)
    canvas.drawCircle(color = Color(0xFFFDE68A), s * 0.125f, center = Offset(s * 0.38f, yBot))
    canvas.drawCircle(color = Color(0xFFD97706), s * 0.125f, center = Offset(s * 0.38f, yBot), style = Stroke(s * 0.06f))
}

package ru.jalretec.finkeeper.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun IconCheckMark(color: Color, size: Dp = 18.dp, modifier: Modifier = Modifier.Companion) {
    Canvas(modifier = modifier.size(size)) { iconCheckMarkDraw(color, this) }
}

@Composable
fun IconMoreDots(color: Color, size: Dp = 18.dp, modifier: Modifier = Modifier.Companion) {
    Canvas(modifier = modifier.size(size)) { iconMoreDotsDraw(color, this) }
}

/**
 * Draws a glass-style clock face scaled only from size.width, so a non-square canvas still yields
 * a circular icon sized by its width. The fill, ring, glare and hands are layered in call order,
 * each painting over the previous.
 */
private fun DrawScope.drawIconScheduleGlass() {
    val s = size.width
    drawCircle(Brush.linearGradient(listOf(Color(0x55FDE68A), Color(0x38D97706)), Offset.Zero, Offset(s, s)), s * 0.43f, Offset(s * 0.5f, s * 0.5f))
    // Ring radius 0.43 plus half the 0.08 stroke reaches 0.47 of the width, so the outline stays
    // inside the bounds; at 18 dp that is about 8.5 dp.
    drawCircle(Brush.linearGradient(listOf(Color(0xFFFDE68A), Color(0xFFF59E0B)), Offset.Zero, Offset(s, s)), s * 0.43f, Offset(s * 0.5f, s * 0.5f), style = Stroke(s * 0.08f))
    rotate(-24f, pivot = Offset(s * 0.36f, s * 0.28f)) { drawOval(Color.White.copy(alpha = 0.42f), Offset(s * 0.22f, s * 0.21f), Size(s * 0.28f, s * 0.14f)) }
    // The hands run from 0.2 above the centre down to it, then out to the lower right.
    drawPath(Path().apply { moveTo(s * 0.5f, s * 0.5f - s * 0.2f); lineTo(s * 0.5f, s * 0.5f + s * 0.02f); lineTo(s * 0.5f + s * 0.16f, s * 0.5f + s * 0.1f) }, Brush.linearGradient(listOf(Color(0xFFFEF3C7), Color(0xFFF59E0B))), style = Stroke(s * 0.095f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    // The hub is drawn last so it covers the point where the hands join.
    drawCircle(Color(0xFFFFFBEB), s * 0.055f, Offset(s * 0.5f, s * 0.5f))
}

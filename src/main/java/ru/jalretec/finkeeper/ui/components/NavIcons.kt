/*
 * Draws six navigation icons as Compose Canvas line art, with every coordinate a fraction of the
 * canvas width s. Five of them take isSelected, which raises the stroke from 7.5% to 9% of s; four
 * of those also add, resize or swap a small detail. The log-out icon has only the thin stroke. The
 * composables share no state, and each one builds its strokes with round caps and joins.
 */
package ru.jalretec.finkeeper.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun IconDashboard(color: Color, isSelected: Boolean = false, size: Dp = 24.dp) {
    Canvas(modifier = Modifier.size(size)) {
        // Only the width is read because Modifier.size gives a square canvas, so y values also
        // scale by s.
        val s = this.size.width
        // For s = 24 px the selected stroke is 2.16 px and the normal one is 1.8 px.
        val sw = if (isSelected) s * 0.09f else s * 0.075f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val pad = s * 0.12f
        val gap = s * 0.10f
        val cr = CornerRadius(s * 0.06f, s * 0.06f)

        // The span s - 2·pad - gap is split 45/55 between the columns and between the rows. For s
        // = 24 that gives pad 2.88, gap 2.4, span 15.84, leftW 7.128 and rightW 8.712, so the
        // right column ends exactly at s - pad = 21.12.
        val leftW = (s - pad * 2 - gap) * 0.45f
        val rightW = (s - pad * 2 - gap) * 0.55f
        val topH = (s - pad * 2 - gap) * 0.45f
        val bottomH = (s - pad * 2 - gap) * 0.55f

        drawRoundRect(color, topLeft = Offset(pad, pad), size = Size(leftW, s - pad * 2), cornerRadius = cr, style = stroke)
        // The two right tiles stack inside the right column, separated vertically by the same gap.
        drawRoundRect(color, topLeft = Offset(pad + leftW + gap, pad), size = Size(rightW, topH), cornerRadius = cr, style = stroke)
        drawRoundRect(color, topLeft = Offset(pad + leftW + gap, pad + topH + gap), size = Size(rightW, bottomH), cornerRadius = cr, style = stroke)

        if (isSelected) {
            // The selected dot's radius equals the stroke width, centred across the left tile at
            // 0.30 s down.
            drawCircle(color, radius = sw, center = Offset(pad + leftW / 2, pad + s * 0.30f))
        }
    }
}

@Composable
fun IconCalendar(color: Color, isSelected: Boolean = false, size: Dp = 24.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val s = this.size.width
        val sw = if (isSelected) s * 0.09f else s * 0.075f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val pad = s * 0.12f
        val headerH = s * 0.22f
        val cr = CornerRadius(s * 0.10f, s * 0.10f)

        // The body starts sw lower so the binder tabs can stick out above it, and its height
        // shrinks by sw so the bottom still ends at s - pad.
        drawRoundRect(color, topLeft = Offset(pad, pad + sw), size = Size(s - pad * 2, s - pad * 2 - sw), cornerRadius = cr, style = stroke)
        drawLine(color, Offset(pad, pad + sw + headerH), Offset(s - pad, pad + sw + headerH), strokeWidth = sw, cap = StrokeCap.Round)

        // The tabs sit at a quarter and three quarters of the inner width. Each runs from half a
        // stroke above pad to 1.5 strokes below it, crossing the body's top edge at pad + sw.
        val tab1x = pad + (s - pad * 2) * 0.25f
        val tab2x = pad + (s - pad * 2) * 0.75f
        drawLine(color, Offset(tab1x, pad - sw * 0.5f), Offset(tab1x, pad + sw * 1.5f), strokeWidth = sw, cap = StrokeCap.Round)
        drawLine(color, Offset(tab2x, pad - sw * 0.5f), Offset(tab2x, pad + sw * 1.5f), strokeWidth = sw, cap = StrokeCap.Round)

        // For s = 24 the selected dot has radius 1.44 px; otherwise it is 0.6·sw = 1.08 px.
        if (isSelected) {
            drawCircle(color, radius = s * 0.06f, center = Offset(s * 0.65f, s * 0.70f))
        } else {
            drawCircle(color, radius = sw * 0.6f, center = Offset(s * 0.65f, s * 0.70f))
        }
    }
}

@Composable
fun IconReceipt(color: Color, isSelected: Boolean = false, size: Dp = 24.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val s = this.size.width
        val sw = if (isSelected) s * 0.09f else s * 0.075f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        val path = Path()
        // Tag outline with a pointed top
        path.moveTo(s * 0.15f, s * 0.40f)
        path.lineTo(s * 0.15f, s * 0.80f)
        path.quadraticBezierTo(s * 0.15f, s * 0.90f, s * 0.25f, s * 0.90f)
        path.lineTo(s * 0.75f, s * 0.90f)
        path.quadraticBezierTo(s * 0.85f, s * 0.90f, s * 0.85f, s * 0.80f)
        path.lineTo(s * 0.85f, s * 0.40f)
        // The apex at (0.5 s, 0.1 s) forms the point, and the last lineTo returns to the start
        // before close.
        path.lineTo(s * 0.50f, s * 0.10f)
        path.lineTo(s * 0.15f, s * 0.40f)
        path.close()

        drawPath(path, color, style = stroke)

        // Tag hole and a line below it
        drawCircle(color, radius = sw * 1.2f, center = Offset(s * 0.50f, s * 0.35f), style = if (isSelected) Stroke(width = sw) else stroke)
        // This line is drawn thinner, at 0.8·sw.
        drawLine(color, Offset(s * 0.35f, s * 0.65f), Offset(s * 0.65f, s * 0.65f), strokeWidth = sw * 0.8f, cap = StrokeCap.Round)
    }
}

@Composable
fun IconPiggyBank(color: Color, isSelected: Boolean = false, size: Dp = 24.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val s = this.size.width
        val sw = if (isSelected) s * 0.09f else s * 0.075f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Body
        val bodyPath = Path()
        // Four quadratic segments loop around the oval, each control point pulled outward. The
        // right segment peaks at x = 0.875 s at its midpoint, and the top segment at y = 0.175 s.
        bodyPath.moveTo(s * 0.20f, s * 0.70f)
        bodyPath.quadraticBezierTo(s * 0.50f, s * 0.85f, s * 0.80f, s * 0.70f)
        bodyPath.quadraticBezierTo(s * 0.95f, s * 0.50f, s * 0.80f, s * 0.25f)
        bodyPath.quadraticBezierTo(s * 0.50f, s * 0.10f, s * 0.20f, s * 0.25f)
        bodyPath.quadraticBezierTo(s * 0.05f, s * 0.50f, s * 0.20f, s * 0.70f)
        bodyPath.close()
        drawPath(bodyPath, color, style = stroke)

        // Snout
        val snout = Path()
        // The snout is left open as a three-sided bracket against the body's right side.
        snout.moveTo(s * 0.88f, s * 0.40f)
        snout.lineTo(s * 0.95f, s * 0.40f)
        snout.lineTo(s * 0.95f, s * 0.55f)
        snout.lineTo(s * 0.88f, s * 0.55f)
        drawPath(snout, color, style = stroke)

        // Ear
        val ear = Path()
        // The ear is an open two-segment chevron above the body.
        ear.moveTo(s * 0.65f, s * 0.18f)
        ear.lineTo(s * 0.75f, s * 0.08f)
        ear.lineTo(s * 0.80f, s * 0.25f)
        drawPath(ear, color, style = stroke)

        // Legs
        drawLine(color, Offset(s * 0.65f, s * 0.78f), Offset(s * 0.65f, s * 0.90f), strokeWidth = sw, cap = StrokeCap.Round)
        drawLine(color, Offset(s * 0.35f, s * 0.78f), Offset(s * 0.35f, s * 0.90f), strokeWidth = sw, cap = StrokeCap.Round)

        // Coin slot / Eye
        if (isSelected) {
            drawCircle(color, radius = sw * 1.5f, center = Offset(s * 0.50f, s * 0.40f))
        } else {
            drawLine(color, Offset(s * 0.45f, s * 0.20f), Offset(s * 0.55f, s * 0.20f), strokeWidth = sw, cap = StrokeCap.Round)
        }
    }
}

@Composable
fun IconSettings(color: Color, isSelected: Boolean = false, size: Dp = 24.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val s = this.size.width
        val sw = if (isSelected) s * 0.09f else s * 0.075f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        val cx = s / 2f
        val cy = s / 2f

        drawCircle(color, radius = s * 0.15f, center = Offset(cx, cy), style = stroke)

        val innerR = s * 0.26f
        val outerR = s * 0.42f
        // Eight teeth each span 2π/8 radians, so tooth 0 runs from angle 0 to π/4, with its tip
        // direction at π/8.
        val teethCount = 8

        // Gear teeth
        val path = Path()
        for (i in 0 until teethCount) {
            val angle = i * (2 * PI.toFloat() / teethCount)
            val nextAngle = (i + 1) * (2 * PI.toFloat() / teethCount)
            val midAngle = (angle + nextAngle) / 2f

            val x1 = cx + innerR * cos(angle)
            val y1 = cy + innerR * sin(angle)

            // The control point sits at 1.1·outerR = 0.462 s. Because the ends lie at innerR, the
            // curve's midpoint only reaches about 0.5·0.26·cos(π/8) + 0.5·0.462 ≈ 0.35 s, inside
            // the half-width.
            val xm = cx + outerR * 1.1f * cos(midAngle)
            val ym = cy + outerR * 1.1f * sin(midAngle)

            val x2 = cx + innerR * cos(nextAngle)
            val y2 = cy + innerR * sin(nextAngle)

            // Only the first tooth moves the pen. Each curve ends where the next begins, and the
            // last one ends at angle 2π back at the start.
            if (i == 0) path.moveTo(x1, y1)
            path.quadraticBezierTo(xm, ym, x2, y2)
        }
        path.close()
        drawPath(path, color, style = stroke)
    }
}

@Composable
fun IconLogOut(color: Color, size: Dp = 24.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val s = this.size.width
        val sw = s * 0.075f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // There is no selected variant, so the stroke stays at 7.5% of s.
        val pad = s * 0.15f

        // Door frame
        val path = Path()
        // The frame is an open bracket: top edge, rounded corners at x = 0.7·pad, then the bottom
        // edge back to 0.45 s. Its right side stays open for the arrow.
        path.moveTo(s * 0.45f, pad)
        path.lineTo(pad, pad)
        path.quadraticBezierTo(pad * 0.7f, pad, pad * 0.7f, pad * 1.5f)
        path.lineTo(pad * 0.7f, s - pad * 1.5f)
        path.quadraticBezierTo(pad * 0.7f, s - pad, pad, s - pad)
        path.lineTo(s * 0.45f, s - pad)
        drawPath(path, color, style = stroke)

        // Arrow
        val arrowY = s * 0.50f
        // The arrow starts inside the frame at 0.35 s and ends outside it at 0.9 s.
        val arrowStart = s * 0.35f
        val arrowEnd = s * 0.90f
        drawLine(color, Offset(arrowStart, arrowY), Offset(arrowEnd, arrowY), strokeWidth = sw, cap = StrokeCap.Round)
        
        // Equal x and y offsets of headSize make each head stroke meet the shaft at 45°.
        val headSize = s * 0.20f
        drawLine(color, Offset(arrowEnd - headSize, arrowY - headSize), Offset(arrowEnd, arrowY), strokeWidth = sw, cap = StrokeCap.Round)
        drawLine(color, Offset(arrowEnd - headSize, arrowY + headSize), Offset(arrowEnd, arrowY), strokeWidth = sw, cap = StrokeCap.Round)
    }
}

/*
 * Draws a set of small vector icons with Compose Canvas. Each public composable remembers a draw
 * lambda keyed on its inputs and hands it to a Canvas sized to the requested Dp. The private draw
 * functions compute every coordinate as a fraction of the canvas width, so shapes stay
 * proportional at any size and assume a square canvas. No state is shared between icons.
 */
@file:JvmName("AppIconsKt")
@file:JvmMultifileClass

package ru.jalretec.finkeeper.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Chevron ">" вправо. */
@Composable
fun IconChevronRight(
    color: Color,
    size: Dp = 26.dp,
    modifier: Modifier = Modifier,
) {
    // Keyed on color only: the lambda reads the canvas size from the scope at draw time, so a new
    // size needs no new lambda.
    val onDraw = remember(color) {
        { scope: DrawScope -> drawChevronRight(color, scope) }
    }
    // Width and height both come from size, which keeps the canvas square as the draw functions
    // expect.
    Canvas(modifier = modifier.size(size), onDraw = onDraw)
}

/** Chevron раскрытия. */
@Composable
fun IconExpandChevron(
    color: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    val onDraw = remember(color) {
        { scope: DrawScope -> drawExpandChevron(color, scope) }
    }
    Canvas(modifier = modifier.size(size), onDraw = onDraw)
}

/** Иконка перетаскивания. */
@Composable
fun IconDragGrip(
    color: Color,
    size: Dp = 22.dp,
    modifier: Modifier = Modifier,
) {
    val onDraw = remember(color) {
        { scope: DrawScope -> drawDragGrip(color, scope) }
    }
    Canvas(modifier = modifier.size(size), onDraw = onDraw)
}

/** Плюс. */
@Composable
fun IconPlus(
    color: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    val onDraw = remember(color) {
        { scope: DrawScope -> drawPlus(color, scope) }
    }
    Canvas(modifier = modifier.size(size), onDraw = onDraw)
}

/** Переключатель видимости («глаз»). */
@Composable
fun IconEyeToggle(
    visible: Boolean,
    color: Color,
    size: Dp = 20.dp,
    modifier: Modifier = Modifier,
) {
    // Both visible and color are keys; without visible, toggling would keep a lambda that still
    // draws the old state.
    val onDraw = remember(visible, color) {
        { scope: DrawScope -> drawEyeToggle(color, visible, scope) }
    }
    Canvas(modifier = modifier.size(size), onDraw = onDraw)
}

// ── Chevron right ('>' в кружочке) ───────────────────────────────────────────

private fun drawChevronRight(color: Color, scope: DrawScope): Unit =
    with(scope) {
        // Height is never read, so every point scales with width; for example, at s = 100 px the
        // stroke is 9.5 px.
        val s  = this.size.width
        val sw = s * 0.095f
        // No center is given, so the circle sits at the canvas center; fill and outline share
        // radius 0.42·s.
        drawCircle(color.copy(alpha = 0.10f), radius = s*0.42f)
        drawCircle(color.copy(alpha = 0.22f), radius = s*0.42f, style = Stroke(width = s*0.04f))
        // The apex at x 0.63·s sits right of center, so the path points right; its ends are 0.40·s
        // apart vertically.
        Path().apply {
            moveTo(s*0.42f, s*0.30f)
            lineTo(s*0.63f, s*0.50f)
            lineTo(s*0.42f, s*0.70f)
        }.also { drawPath(it, color, style = Stroke(width=sw, cap=StrokeCap.Round, join=StrokeJoin.Round)) }
    }

// ── Expand chevron (▼ для UI-раскрытия без объёма) ────────────────────────────

private fun drawExpandChevron(color: Color, scope: DrawScope): Unit =
    with(scope) {
        val s  = this.size.width
        val sw = s * 0.11f
        // The apex is at the bottom (y 0.64·s), so the chevron points down.
        Path().apply {
            moveTo(s*0.24f, s*0.37f)
            lineTo(s*0.50f, s*0.64f)
            lineTo(s*0.76f, s*0.37f)
        }.also { drawPath(it, color, style = Stroke(width=sw, cap=StrokeCap.Round, join=StrokeJoin.Round)) }
    }

// ── Drag grip (⣿ 2×3 точки в карточке) ──────────────────────────────────────

private fun drawDragGrip(color: Color, scope: DrawScope): Unit =
    with(scope) {
        val s  = this.size.width
        val cr = CornerRadius(s*0.22f, s*0.22f)
        // The card spans 0.14–0.86·s horizontally and 0.12–0.88·s vertically, so it is centered on
        // the canvas.
        drawRoundRect(color.copy(alpha = 0.09f), topLeft=Offset(s*0.14f,s*0.12f), size=Size(s*0.72f,s*0.76f), cornerRadius=cr)
        // The outline uses the same rectangle as the fill, drawn after it so the edge stays
        // visible.
        drawRoundRect(color.copy(alpha = 0.22f), topLeft=Offset(s*0.14f,s*0.12f), size=Size(s*0.72f,s*0.76f), cornerRadius=cr, style=Stroke(width=s*0.04f))
        val r = s*0.062f
        val xs = listOf(s*0.37f, s*0.63f)
        val ys = listOf(s*0.30f, s*0.50f, s*0.70f)
        // Three rows times two columns give six dots, and the right column is drawn at 72% alpha.
        ys.forEach { y ->
            drawCircle(color,                  radius=r, center=Offset(xs[0], y))
            drawCircle(color.copy(alpha=0.72f), radius=r, center=Offset(xs[1], y))
        }
    }

// ── Плюс добавить (залитый круг + крест) ─────────────────────────────────────

private fun drawPlus(color: Color, scope: DrawScope): Unit =
    with(scope) {
        val s  = this.size.width
        val sw = s * 0.115f
        drawCircle(color.copy(alpha = 0.18f), radius = s*0.42f)
        // Each arm runs from 0.26·s to 0.74·s, so both cross at the canvas center and are 0.48·s
        // long.
        drawLine(color, Offset(s*0.50f,s*0.26f), Offset(s*0.50f,s*0.74f), sw, StrokeCap.Round)
        drawLine(color, Offset(s*0.26f,s*0.50f), Offset(s*0.74f,s*0.50f), sw, StrokeCap.Round)
    }

private fun drawEyeToggle(
    color: Color,
    visible: Boolean,
    scope: DrawScope
) {
    with(scope) {
        val w = size.width
        val sw = w * 0.08f

        // almond eye shape
        val eye = Path().apply {
            // The two cubics mirror each other about y = 0.5·w, with control points at 0.24 above
            // and 0.76 below, which forms a closed lens shape.
            moveTo(w * 0.10f, w * 0.50f)
            cubicTo(
                x1 = w * 0.24f, y1 = w * 0.24f,
                x2 = w * 0.76f, y2 = w * 0.24f,
                x3 = w * 0.90f, y3 = w * 0.50f
            )
            cubicTo(
                x1 = w * 0.76f, y1 = w * 0.76f,
                x2 = w * 0.24f, y2 = w * 0.76f,
                x3 = w * 0.10f, y3 = w * 0.50f
            )
            close()
        }
        // The fill is drawn before the stroke so the outline stays on top.
        drawPath(eye, color.copy(alpha = 0.12f))
        drawPath(eye, color, style = Stroke(width = sw, join = StrokeJoin.Round))

        // iris
        drawCircle(color.copy(alpha = 0.25f), radius = w * 0.135f, center = Offset(w * 0.5f, w * 0.5f))
        // The iris ring is 0.9 times the eye stroke width, so it reads slightly lighter than the
        // outline.
        drawCircle(color, radius = w * 0.135f, center = Offset(w * 0.5f, w * 0.5f), style = Stroke(width = sw * 0.9f))
        // pupil highlight
        drawCircle(Color.White.copy(alpha = 0.85f), radius = w * 0.042f, center = Offset(w * 0.54f, w * 0.45f))

        // slash when hidden
        if (!visible) {
            // Drawn last so it lies over the eye; it runs from lower left to upper right. At w =
            // 100 px it is 9.2 px wide.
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

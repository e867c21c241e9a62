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

// ── Chevron left ('<' в кружочке) ────────────────────────────────────────────

@Composable
fun IconChevronLeft(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Canvas(modifier.size(size)) {
        // All coordinates scale with the width alone; a non-square modifier still draws on a
        // width-sized square, e.g. 24×24 px gives a 0.42·24 ≈ 10 px ring radius.
        val s  = this.size.width
        val sw = s * 0.095f
        drawCircle(color.copy(alpha = 0.10f), radius = s*0.42f)
        // The ring is stroked on the same radius as the fill, so half its width falls outside; at
        // s*0.04 this stays inside the 0.08·s margin left by radius 0.42.
        drawCircle(color.copy(alpha = 0.22f), radius = s*0.42f, style = Stroke(width = s*0.04f))
        Path().apply {
            moveTo(s*0.58f, s*0.30f)
            // The tip sits at 0.37, left of centre, so the chevron's visual mass lands near the
            // middle of the circle rather than the bounding box.
            lineTo(s*0.37f, s*0.50f)
            lineTo(s*0.58f, s*0.70f)
        }.also { drawPath(it, color, style = Stroke(width=sw, cap=StrokeCap.Round, join=StrokeJoin.Round)) }
    }

// ── Chevron right ('>' в кружочке) ───────────────────────────────────────────

@Composable
fun IconChevronRight(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Canvas(modifier.size(size)) {
        val s  = this.size.width
        val sw = s * 0.095f
        drawCircle(color.copy(alpha = 0.10f), radius = s*0.42f)
        drawCircle(color.copy(alpha = 0.22f), radius = s*0.42f, style = Stroke(width = s*0.04f))
        Path().apply {
            moveTo(s*0.42f, s*0.30f)
            // This tip is the mirror of the left chevron about 0.5 (0.37 ↔ 0.63); change both
            // together to keep the pair symmetric.
            lineTo(s*0.63f, s*0.50f)
            lineTo(s*0.42f, s*0.70f)
        }.also { drawPath(it, color, style = Stroke(width=sw, cap=StrokeCap.Round, join=StrokeJoin.Round)) }
    }

// ── Expand chevron (▼ для UI-раскрытия без объёма) ────────────────────────────

@Composable
fun IconExpandChevron(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Canvas(modifier.size(size)) {
        val s  = this.size.width
        // The stroke is thicker than the circled chevrons because there is no backing disc to give
        // it weight.
        val sw = s * 0.11f
        Path().apply {
            moveTo(s*0.24f, s*0.37f)
            lineTo(s*0.50f, s*0.64f)
            lineTo(s*0.76f, s*0.37f)
        }.also { drawPath(it, color, style = Stroke(width=sw, cap=StrokeCap.Round, join=StrokeJoin.Round)) }
    }

// ── Drag grip (⣿ 2×3 точки в карточке) ──────────────────────────────────────

@Composable
fun IconDragGrip(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Canvas(modifier.size(size)) {
        val s  = this.size.width
        val cr = CornerRadius(s*0.22f, s*0.22f)
        // Fill and outline share topLeft, size and corner radius; edit them together or the border
        // drifts off the card.
        drawRoundRect(color.copy(alpha = 0.09f), topLeft=Offset(s*0.14f,s*0.12f), size=Size(s*0.72f,s*0.76f), cornerRadius=cr)
        drawRoundRect(color.copy(alpha = 0.22f), topLeft=Offset(s*0.14f,s*0.12f), size=Size(s*0.72f,s*0.76f), cornerRadius=cr, style=Stroke(width=s*0.04f))
        val r = s*0.062f
        val xs = listOf(s*0.37f, s*0.63f)
        val ys = listOf(s*0.30f, s*0.50f, s*0.70f)
        ys.forEach { y ->
            drawCircle(color,                  radius=r, center=Offset(xs[0], y))
            // The right column is drawn at 0.72 alpha so the two columns read as separate rows of
            // dots.
            drawCircle(color.copy(alpha=0.72f), radius=r, center=Offset(xs[1], y))
        }
    }

// ── Плюс добавить (залитый круг + крест) ─────────────────────────────────────

@Composable
fun IconPlus(color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) =
    Canvas(modifier.size(size)) {
        val s  = this.size.width
        val sw = s * 0.115f
        drawCircle(color.copy(alpha = 0.18f), radius = s*0.42f)
        // Both arms span 0.26–0.74 through the centre, so the cross stays square inside the 0.42
        // disc.
        drawLine(color, Offset(s*0.50f,s*0.26f), Offset(s*0.50f,s*0.74f), sw, StrokeCap.Round)
        drawLine(color, Offset(s*0.26f,s*0.50f), Offset(s*0.74f,s*0.50f), sw, StrokeCap.Round)
    }

/*
 * Draws the app's small icons directly on a Compose Canvas, placing every shape as a fraction of
 * the canvas size so each icon scales with its size argument. Each public composable sizes a
 * Canvas to the given Dp and either paints inline or passes its DrawScope to a private or internal
 * helper. The inline glass icons share GlassStroke, GlassPalette and innerR. The other helpers
 * take a color or fixed colors and derive stroke widths from the canvas width. Within each icon,
 * fills are drawn before outlines and marks, so later calls paint on top.
 */
@file:JvmName("AppIconsKt")
@file:JvmMultifileClass

package ru.jalretec.finkeeper.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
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

/** Schedule: clock face. */
@Composable
fun IconScheduleGlass(size: Dp = 18.dp, modifier: Modifier = Modifier) {
    // DrawScope size is in pixels, so w, h and r follow the Dp size times the screen density. With
    // 18.dp at density 2 the canvas is 36 px and r = 36 × 0.36 = 12.96 px.
    Canvas(modifier = modifier.size(size)) {
        val s = GlassStroke
        val g = GlassPalette
        val w = this.size.width
        val h = this.size.height
        val r = minOf(w, h) * 0.36f
        // The tinted disc is painted first and the outline second, on the same circle, so the
        // stroke stays visible over the fill.
        drawCircle(g.blueTint, radius = r, center = center)
        drawCircle(g.glassHi, radius = r, center = center, style = s)
        // clock hands
        drawLine(g.glassHi, center, Offset(center.x, center.y - r * 0.6f), 1.4f)
        // The vertical hand is 0.6 r long and this one 0.45 r. With r = 12.96 px they reach about
        // 7.8 px up and 5.8 px right. Both widths are a fixed 1.4 px, so they do not grow with
        // size.
        drawLine(g.glassHi, center, Offset(center.x + r * 0.45f, center.y), 1.4f)
    }
}

/** No-frame calendar for fixed payments. */
@Composable
fun IconFixedCalendarGlass(size: Dp = 22.dp, modifier: Modifier = Modifier) {
    // x uses w and y uses h separately, so a non-square modifier stretches the card instead of
    // keeping it square.
    Canvas(modifier = modifier.size(size)) {
        val s = GlassStroke
        val g = GlassPalette
        val w = this.size.width
        val h = this.size.height
        // Inner card (no outer shell)
        drawRect(
            g.blueTint, Offset(w * 0.2f, h * 0.28f),
            Size(w * 0.6f, h * 0.55f),
        )
        // The outline repeats the fill's rectangle exactly, so it borders the tinted area.
        drawRect(
            g.glassHi, Offset(w * 0.2f, h * 0.28f),
            Size(w * 0.6f, h * 0.55f), style = s,
        )
        // header line
        drawLine(g.glassHi, Offset(w * 0.2f, h * 0.40f), Offset(w * 0.8f, h * 0.40f), 1.1f)
        // hooks
        drawLine(g.glassHi, Offset(w * 0.34f, h * 0.22f), Offset(w * 0.34f, h * 0.34f), 1.4f)
        // Both hooks run from 0.22 h, above the card top at 0.28 h, to 0.34 h inside it, so they
        // cross the top edge. Their x positions, 0.34 w and 0.66 w, are symmetric about the
        // centre.
        drawLine(g.glassHi, Offset(w * 0.66f, h * 0.22f), Offset(w * 0.66f, h * 0.34f), 1.4f)
        // dot = fixed indicator
        drawCircle(g.blue, radius = w * 0.05f, center = Offset(w * 0.5f, h * 0.58f))
    }
}

/** Manual confirmation: checkbox square with a small pencil. */
@Composable
fun IconManualConfirmGlass(size: Dp = 15.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        val s = GlassStroke
        val g = GlassPalette
        val w = this.size.width
        val h = this.size.height
        // The square is only outlined, with no fill, in the translucent glassLo. It spans 0.12 to
        // 0.67 of the width and uses innerR for its corners.
        drawRoundRect(
            g.glassLo, Offset(w * 0.12f, h * 0.30f),
            Size(w * 0.55f, h * 0.55f),
            cornerRadius = innerR(w, h), style = s,
        )
        // pencil
        drawLine(g.glassHi, Offset(w * 0.60f, h * 0.64f), Offset(w * 0.88f, h * 0.36f), 1.8f)
        // Both pencil strokes end at (0.88 w, 0.36 h), forming the tip. The longer one starts at
        // (0.60 w, 0.64 h), inside the square.
        drawLine(g.glassHi, Offset(w * 0.78f, h * 0.46f), Offset(w * 0.88f, h * 0.36f), 1.8f)
        // The dot caps the pencil's lower end, at the same point where the long stroke starts.
        drawCircle(g.blue, radius = w * 0.045f, center = Offset(w * 0.60f, h * 0.64f))
    }
}

/** Server node: compact cloud sync mark. */
@Composable
fun IconServerNodeGlass(size: Dp = 18.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        val s = GlassStroke
        val g = GlassPalette
        val w = this.size.width
        val h = this.size.height
        // Cloud silhouette built from circles + baseline bar — no rounded rectangle shell
        val cx = w * 0.5f
        val cy = h * 0.54f
        // All cloud geometry derives from r, 18% of the smaller side. At 36 px, r = 6.48 px, so
        // the side lobes sit about 5.2 px left and 7.8 px right of cx.
        val r = minOf(w, h) * 0.18f
        drawCircle(g.blueTint, radius = r, center = Offset(cx - r * 0.8f, cy))
        drawCircle(g.blueTint, radius = r * 1.1f, center = Offset(cx + r * 0.1f, cy - r * 0.3f))
        drawCircle(g.blueTint, radius = r, center = Offset(cx + r * 1.2f, cy))
        // The bar spans cx − 1.75 r to cx + 1.55 r and is 0.9 r tall, filling the space under the
        // lobes. Its corner radius comes from innerR of the whole canvas, not from r.
        drawRoundRect(
            g.blueTint, Offset(cx - r * 1.75f, cy + r * 0.1f),
            Size(r * 3.3f, r * 0.9f),
            cornerRadius = innerR(w, h),
        )
        // cloud strokes
        drawCircle(g.glassHi, radius = r, center = Offset(cx - r * 0.8f, cy), style = s)
        drawCircle(g.glassHi, radius = r * 1.1f, center = Offset(cx + r * 0.1f, cy - r * 0.3f), style = s)
        drawCircle(g.glassHi, radius = r, center = Offset(cx + r * 1.2f, cy), style = s)
        // The outlines redraw the three fill circles. This line at cy + 0.5 r runs between the two
        // side lobes' centre x positions to draw the base.
        drawLine(g.glassHi, Offset(cx - r * 0.8f, cy + r * 0.5f), Offset(cx + r * 1.2f, cy + r * 0.5f), 1.2f)
        // upload arrow
        drawLine(g.glassHi, Offset(cx, cy + r * 0.45f), Offset(cx, cy - r * 0.05f), 1.5f)
        // The shaft runs from cy + 0.45 r up to cy − 0.05 r. Both heads slant from ±0.25 r at cy +
        // 0.15 r to that top point, so the arrow points up.
        drawLine(g.glassHi, Offset(cx - r * 0.25f, cy + r * 0.15f), Offset(cx, cy - r * 0.05f), 1.5f)
        drawLine(g.glassHi, Offset(cx + r * 0.25f, cy + r * 0.15f), Offset(cx, cy - r * 0.05f), 1.5f)
    }
}

/**
 * Draws a ring of radius 8% of the width at the centre, and a vertical bar through it. The bar
 * reaches 1.6 times that radius above and below the centre, so it sticks out of the ring at both
 * ends. The stroke is a fixed 1.5 px.
 */
@Composable
fun IconInfoGlass(color: Color, size: Dp = 18.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        val w = this.size.width
        val stroke = 1.5f
        val cr = 0.08f * w
        drawCircle(color, radius = cr, center = center, style = Stroke(stroke))
        drawLine(color, Offset(center.x, center.y - cr * 1.6f), Offset(center.x, center.y + cr * 1.6f), stroke)
    }
}

/**
 * Shared outline for the inline glass icons. The width of 1.6 is in pixels, so it stays the same
 * at every icon size.
 */
private val GlassStroke = Stroke(width = 1.6f)

/**
 * blueTint and glassLo repeat the RGB of blue and glassHi with a lower leading alpha byte, so
 * fills drawn with them let the background show through.
 */
private object GlassPalette {
    val blue = Color(0xFF3B82F6)
    val blueTint = Color(0x403B82F6)
    val glassHi = Color(0xFF60A5FA)
    val glassLo = Color(0xB360A5FA)
}

/**
 * The corner radius is 8% of the smaller canvas side. For a 15 px square it is 1.2 px.
 */
private fun innerR(w: Float, h: Float) = CornerRadius(minOf(w, h) * 0.08f)

// Each icon draws itself on a canvas sized by the given size.
@Composable
fun IconLimitsGaugeGlass(
    color: Color,
    size: Dp = 16.dp,
    modifier: Modifier = Modifier,
) {
    // The given color only tints the two bar tracks. The fills and knobs use fixed colors inside
    // drawIconLimitsGaugeGlass.
    Canvas(modifier = modifier.size(size)) {
        drawIconLimitsGaugeGlass(this, color)
    }
}

/**
 * This composable and the two below delegate to DrawScope extensions that scale every x and y by
 * the canvas width alone, so the marks assume a square canvas.
 */
@Composable
fun IconEditPen(
    color: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        editPenMark(color)
    }
}

@Composable
fun IconTrash(
    color: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        trashMark(color)
    }
}

@Composable
fun IconCloseCross(
    color: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
        closeCrossMark(color)
    }
}

// ── Chevron left ('<' в кружочке) ────────────────────────────────────────────

@Composable
fun IconChevronLeft(
    color: Color,
    size: Dp = 26.dp,
    modifier: Modifier = Modifier,
) {
    // Every coordinate and stroke width is a fraction of s, the canvas width. At 26.dp and density
    // 2, s = 52 px and the chevron stroke is sw = 4.94 px.
    Canvas(modifier = modifier.size(size)) {
        val s  = this.size.width
        val sw = s * 0.095f
        // Both circles omit center, so they are drawn at the scope centre with radius 0.42 s:
        // first a faint fill, then a stronger ring.
        drawCircle(color.copy(alpha = 0.10f), radius = s*0.42f)
        drawCircle(color.copy(alpha = 0.22f), radius = s*0.42f, style = Stroke(width = s*0.04f))
        // The path goes from the upper right (0.58, 0.30) to the apex at (0.37, 0.50) and back to
        // (0.58, 0.70), symmetric about the middle row, so it points left. Round caps and joins
        // soften its ends and tip.
        Path().apply {
            moveTo(s*0.58f, s*0.30f)
            lineTo(s*0.37f, s*0.50f)
            lineTo(s*0.58f, s*0.70f)
        }.also { drawPath(it, color, style = Stroke(width=sw, cap=StrokeCap.Round, join=StrokeJoin.Round)) }
    }
}

@Composable
fun IconCheckMark(color: Color, size: Dp = 18.dp, modifier: Modifier = Modifier) {
    // iconCheckMarkDraw takes the scope as a parameter rather than as a receiver, so this passes
    // this explicitly.
    Canvas(modifier = modifier.size(size)) { iconCheckMarkDraw(color, this) }
}

@Composable
fun IconMoreDots(color: Color, size: Dp = 18.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) { iconMoreDotsDraw(color, this) }
}

/**
 * Draws a clock with gradients: a translucent disc, a ring, a tilted highlight oval, a two-segment
 * hand path and a hub dot, all scaled by the width.
 */
private fun DrawScope.drawIconScheduleGlass() {
    val s = size.width
    // Both gradients run diagonally from the top-left corner to (s, s). The disc and the ring
    // share radius 0.43 s and centre (0.5 s, 0.5 s).
    drawCircle(Brush.linearGradient(listOf(Color(0x55FDE68A), Color(0x38D97706)), Offset.Zero, Offset(s, s)), s * 0.43f, Offset(s * 0.5f, s * 0.5f))
    drawCircle(Brush.linearGradient(listOf(Color(0xFFFDE68A), Color(0xFFF59E0B)), Offset.Zero, Offset(s, s)), s * 0.43f, Offset(s * 0.5f, s * 0.5f), style = Stroke(s * 0.08f))
    // Compose rotates clockwise for positive degrees, so −24 tilts the highlight counterclockwise
    // about (0.36 s, 0.28 s). Only drawing inside the block is rotated.
    rotate(-24f, pivot = Offset(s * 0.36f, s * 0.28f)) { drawOval(Color.White.copy(alpha = 0.42f), Offset(s * 0.22f, s * 0.21f), Size(s * 0.28f, s * 0.14f)) }
    // The path runs from 0.2 s above the centre down to 0.02 s below it, then 0.16 s right and
    // 0.08 s further down. This makes two hands that meet just under the centre. Its gradient uses
    // the default start and end offsets.
    drawPath(Path().apply { moveTo(s * 0.5f, s * 0.5f - s * 0.2f); lineTo(s * 0.5f, s * 0.5f + s * 0.02f); lineTo(s * 0.5f + s * 0.16f, s * 0.5f + s * 0.1f) }, Brush.linearGradient(listOf(Color(0xFFFEF3C7), Color(0xFFF59E0B))), style = Stroke(s * 0.095f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    // The hub dot is drawn last, so it covers the hands' joint.
    drawCircle(Color(0xFFFFFBEB), s * 0.055f, Offset(s * 0.5f, s * 0.5f))
}

/** Check-mark with soft glow ring. */
private fun iconCheckMarkDraw(
    color: Color,
    scope: DrawScope
) {
    // with(scope) makes the scope the receiver, so size and the draw calls read as inside a
    // DrawScope extension.
    with(scope) {
        val w = size.width
        val sw = w * 0.10f
        drawCircle(color.copy(alpha = 0.14f), radius = w * 0.42f)
        drawCircle(color.copy(alpha = 0.35f), radius = w * 0.42f, style = Stroke(width = w * 0.05f))
        // The check runs down-right from (0.29, 0.51) to its low point at (0.44, 0.66), then up to
        // (0.72, 0.35). The short arm is about 0.21 w long and the long arm about 0.42 w.
        val check = Path().apply {
            moveTo(w * 0.29f, w * 0.51f)
            lineTo(w * 0.44f, w * 0.66f)
            lineTo(w * 0.72f, w * 0.35f)
        }
        drawPath(check, color, style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** Three horizontal dots. */
private fun iconMoreDotsDraw(
    color: Color,
    scope: DrawScope
) {
    with(scope) {
        val w = size.width
        // Dots of radius 0.075 w sit at the quarter points. At w = 36 px the centres are at 9, 18
        // and 27 px, and each dot is 5.4 px wide, leaving 3.6 px gaps.
        val rr = w * 0.075f
        val cy = w * 0.5f
        drawCircle(color, radius = rr, center = Offset(w * 0.25f, cy))
        drawCircle(color, radius = rr, center = Offset(w * 0.5f, cy))
        drawCircle(color, radius = rr, center = Offset(w * 0.75f, cy))
    }
}

// Draws the fixed calendar icon: a glass-like body with an outline, a header, two pins and a circular arrow.
// All coordinates are scaled by the canvas width.
private fun DrawScope.drawFixedCalendarGlassIcon() {
    // The body is a 0.76 s by 0.68 s box at (0.12 s, 0.2 s), so it ends at 0.88 s on both axes.
    // The 0.18 s corner size is reused by the header path.
    val s = size.width
    val l = s * 0.12f
    val t = s * 0.2f
    val w = s * 0.76f
    val h = s * 0.68f
    val cr = CornerRadius(s * 0.18f, s * 0.18f)

    val accent = Color(0xFF6EE7B7)
    val midAccent = Color(0xFF10B981)
    val darkAccent = Color(0xFF047857)

    // Both brushes run along the body's diagonal from (l, t) to (l + w, t + h), so their gradients
    // line up with the box rather than the whole canvas.
    val outerStroke = Brush.linearGradient(
        listOf(accent, midAccent, darkAccent),
        start = Offset(l, t),
        end = Offset(l + w, t + h)
    )
    val glassFill = Brush.linearGradient(
        colors = listOf(
            Color(0x66A7F3D0),
            Color(0x30059669)
        ),
        start = Offset(l, t),
        end = Offset(l + w, t + h)
    )

    drawRoundRect(
        brush = glassFill,
        topLeft = Offset(l, t),
        size = Size(w, h),
        cornerRadius = cr
    )
    drawRoundRect(
        brush = outerStroke,
        topLeft = Offset(l, t),
        size = Size(w, h),
        cornerRadius = cr,
        style = Stroke(width = s * 0.065f)
    )

    // The band starts 0.18 s below the top on the left, curves through the corner point (l, t)
    // into the top edge and mirrors that on the right. Its flat bottom at t + 0.24 s closes it, so
    // it covers the top 0.24 s of the box.
    val headerPath = Path().apply {
        moveTo(l, t + s * 0.18f)
        quadraticBezierTo(l, t, l + s * 0.18f, t)
        lineTo(l + w - s * 0.18f, t)
        quadraticBezierTo(l + w, t, l + w, t + s * 0.18f)
        lineTo(l + w, t + s * 0.24f)
        lineTo(l, t + s * 0.24f)
        close()
    }
    drawPath(headerPath, brush = outerStroke)
    // The white oval spans 0.25 to 0.34 s down, inside the header band (0.2 to 0.44 s), so the
    // highlight lies on the header.
    drawOval(
        color = Color.White.copy(alpha = 0.35f),
        topLeft = Offset(s * 0.2f, s * 0.25f),
        size = Size(s * 0.28f, s * 0.09f)
    )

    // Each pin is drawn twice: a light fill, then a darkAccent outline on the same rounded rect.
    // The pins span 0.11 to 0.27 s down, so they rise above the body top at 0.2 s. Their centres,
    // 0.335 s and 0.665 s, mirror about the middle.
    val ringColor = Color(0xFFD1FAE5)
    val ringStroke = Stroke(width = s * 0.04f)
    drawRoundRect(
        color = ringColor,
        topLeft = Offset(s * 0.29f, s * 0.11f),
        size = Size(s * 0.09f, s * 0.16f),
        cornerRadius = CornerRadius(s * 0.045f)
    )
    drawRoundRect(
        color = darkAccent,
        topLeft = Offset(s * 0.29f, s * 0.11f),
        size = Size(s * 0.09f, s * 0.16f),
        cornerRadius = CornerRadius(s * 0.045f),
        style = ringStroke
    )
    drawRoundRect(
        color = ringColor,
        topLeft = Offset(s * 0.62f, s * 0.11f),
        size = Size(s * 0.09f, s * 0.16f),
        cornerRadius = CornerRadius(s * 0.045f)
    )
    drawRoundRect(
        color = darkAccent,
        topLeft = Offset(s * 0.62f, s * 0.11f),
        size = Size(s * 0.09f, s * 0.16f),
        cornerRadius = CornerRadius(s * 0.045f),
        style = ringStroke
    )

    // The arc's box is 0.25 s square, centred at (0.505 s, 0.645 s). Angles grow clockwise from
    // three o'clock, so 160° plus a 250° sweep ends at 50°, leaving a 110° gap at the bottom.
    val arcRect = Rect(s * 0.38f, s * 0.52f, s * 0.63f, s * 0.77f)
    drawArc(
        brush = outerStroke,
        startAngle = 160f,
        sweepAngle = 250f,
        useCenter = false,
        topLeft = arcRect.topLeft,
        size = arcRect.size,
        style = Stroke(width = s * 0.07f, cap = StrokeCap.Round)
    )
    // The path is never closed, so only two strokes are drawn, meeting at (0.65 s, 0.65 s) as an
    // open arrowhead.
    val arrowPath = Path().apply {
        moveTo(s * 0.61f, s * 0.56f)
        lineTo(s * 0.65f, s * 0.65f)
        lineTo(s * 0.55f, s * 0.65f)
    }
    drawPath(
        arrowPath,
        brush = outerStroke,
        style = Stroke(width = s * 0.06f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

// Glass-styled manual-confirm icon: a tinted disc with a gradient ring and a raised hand.
internal fun DrawScope.drawManualConfirmGlass() {
    // The disc and the ring omit center and use the gradient's default offsets. Both are centred
    // on the scope at radius 0.44 s.
    val s = size.width
    drawCircle(
        Brush.linearGradient(listOf(Color(0x66FDE68A), Color(0x38D97706))), radius = s * 0.44f,
    )
    drawCircle(
        Brush.linearGradient(listOf(Color(0xFFFDE68A), Color(0xFFF59E0B))),
        radius = s * 0.44f, style = Stroke(s * 0.075f),
    )
    // The path check outlines a hand. A finger rises from (0.42, 0.62) to a rounded top at 0.27,
    // and the right side and palm lead down to a base at 0.75. A thumb curves back on the left,
    // and close() joins it to the start.
    val check = Path().apply {
        moveTo(s * 0.42f, s * 0.62f)
        lineTo(s * 0.42f, s * 0.34f)
        quadraticBezierTo(s * 0.42f, s * 0.27f, s * 0.48f, s * 0.27f)
        quadraticBezierTo(s * 0.54f, s * 0.27f, s * 0.54f, s * 0.34f)
        lineTo(s * 0.54f, s * 0.47f)
        lineTo(s * 0.66f, s * 0.52f)
        quadraticBezierTo(s * 0.72f, s * 0.55f, s * 0.69f, s * 0.66f)
        lineTo(s * 0.64f, s * 0.75f)
        lineTo(s * 0.43f, s * 0.75f)
        lineTo(s * 0.32f, s * 0.58f)
        quadraticBezierTo(s * 0.34f, s * 0.51f, s * 0.39f, s * 0.55f)
        close()
    }
    // The near-opaque fill goes first and the outline second, so the outline stays crisp at the
    // edges.
    drawPath(check, Color(0xFFFFFBEB).copy(alpha = 0.9f))
    drawPath(
        check, Color(0xFFB45309), style = Stroke(
            s * 0.055f,
            join = StrokeJoin.Round,
        ),
    )
}

// Glass-styled server icon: two stacked rounded units, each with a status dot and a slot line.
internal fun DrawScope.drawServerNodeGlass() {
    val s = size.width
    val emerald = Brush.linearGradient(listOf(Color(0xFF6EE7B7), Color(0xFF059669)))
    val glass = Brush.linearGradient(listOf(Color(0x66A7F3D0), Color(0x2E059669)))
    // Each pair gives a unit's top as a fraction of s and its dot colour. The units are 0.28 s
    // tall at 0.17 s and 0.55 s, leaving a 0.10 s gap between 0.45 s and 0.55 s.
    listOf(0.17f to Color(0xFF10B981), 0.55f to Color(0xFFF59E0B)).forEach { (top, dot) ->
        drawRoundRect(
            glass, Offset(s * 0.14f, s * top),
            Size(s * 0.72f, s * 0.28f), CornerRadius(s * 0.12f, s * 0.12f),
        )
        drawRoundRect(
            emerald, Offset(s * 0.14f, s * top),
            Size(s * 0.72f, s * 0.28f), CornerRadius(s * 0.12f, s * 0.12f),
            style = Stroke(s * 0.06f),
        )
        // The dot and the slot line sit on the unit's middle row, top + 0.14 s, half of the 0.28 s
        // height.
        drawCircle(
            dot, radius = s * 0.055f, center = Offset(s * 0.3f, s * top + s * 0.14f),
        )
        drawLine(
            emerald, Offset(s * 0.43f, s * top + s * 0.14f),
            Offset(s * 0.73f, s * top + s * 0.14f), s * 0.06f, cap = StrokeCap.Round,
        )
    }
}

// Private drawing helpers that paint the pen, trash and close-cross icons onto a canvas,
// scaled to its width.
private fun DrawScope.editPenMark(color: Color) {
    val w = size.width
    val sw = w * 0.082f
    // The closed five-point outline has a squared top end from (0.64, 0.18) to (0.82, 0.36), a
    // long barrel running down-left, and a tip near (0.17, 0.83).
    val pen = Path().apply {
        moveTo(w * 0.64f, w * 0.18f)
        lineTo(w * 0.82f, w * 0.36f)
        lineTo(w * 0.37f, w * 0.8f)
        lineTo(w * 0.17f, w * 0.83f)
        lineTo(w * 0.2f, w * 0.63f)
        close()
    }
    drawPath(pen, color = color.copy(alpha = 0.16f))
    drawPath(
        pen,
        color = color,
        style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
    // This line runs parallel to the pen's top end, shifted 0.1 w down-left, to mark a cap. The
    // faded line at 0.9 w is a base stroke under the pen.
    drawLine(color, Offset(w * 0.54f, w * 0.28f), Offset(w * 0.72f, w * 0.46f), sw * 0.9f, cap = StrokeCap.Round)
    drawLine(
        color.copy(alpha = 0.42f),
        Offset(w * 0.17f, w * 0.9f),
        Offset(w * 0.8f, w * 0.9f),
        sw * 0.85f,
        cap = StrokeCap.Round
    )
}

private fun DrawScope.trashMark(color: Color) {
    // sw, 8% of the width, is used for the handle, lid and bin outline. 85% of it is used for the
    // inner ribs.
    val w = size.width
    val sw = w * 0.08f
    val round = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // The handle rises from (0.37, 0.24) to a flat top at 0.15 and returns to (0.63, 0.24), ending
    // 0.03 w above the lid line.
    val handle = Path().apply {
        moveTo(w * 0.37f, w * 0.24f)
        quadraticBezierTo(w * 0.37f, w * 0.15f, w * 0.46f, w * 0.15f)
        lineTo(w * 0.54f, w * 0.15f)
        quadraticBezierTo(w * 0.63f, w * 0.15f, w * 0.63f, w * 0.24f)
    }
    drawPath(handle, color, style = round)
    drawLine(color, Offset(w * 0.18f, w * 0.27f), Offset(w * 0.82f, w * 0.27f), sw, cap = StrokeCap.Round)
    // The bin narrows from 0.27 to 0.73 at the lid to 0.32 to 0.68 near the bottom, with curved
    // corners down at 0.86. close() returns along the lid line.
    val bin = Path().apply {
        moveTo(w * 0.27f, w * 0.27f)
        lineTo(w * 0.32f, w * 0.78f)
        quadraticBezierTo(w * 0.33f, w * 0.86f, w * 0.41f, w * 0.86f)
        lineTo(w * 0.59f, w * 0.86f)
        quadraticBezierTo(w * 0.67f, w * 0.86f, w * 0.68f, w * 0.78f)
        lineTo(w * 0.73f, w * 0.27f)
        close()
    }
    drawPath(bin, color.copy(alpha = 0.14f))
    drawPath(bin, color, style = round)
    // The two ribs lean slightly toward each other going down, 0.42 to 0.44 and 0.58 to 0.56,
    // following the bin's taper.
    drawLine(color, Offset(w * 0.42f, w * 0.43f), Offset(w * 0.44f, w * 0.71f), sw * 0.85f, cap = StrokeCap.Round)
    drawLine(color, Offset(w * 0.58f, w * 0.43f), Offset(w * 0.56f, w * 0.71f), sw * 0.85f, cap = StrokeCap.Round)
}

private fun DrawScope.closeCrossMark(color: Color) {
    val w = size.width
    val sw = w * 0.095f
    // A faint disc of radius 0.42 w sits behind the cross. The two lines are the diagonals of the
    // square from 0.33 to 0.67 w, so they cross at (0.5 w, 0.5 w).
    drawCircle(color.copy(alpha = 0.1f), radius = w * 0.42f)
    drawLine(color, Offset(w * 0.33f, w * 0.33f), Offset(w * 0.67f, w * 0.67f), sw, cap = StrokeCap.Round)
    drawLine(color, Offset(w * 0.67f, w * 0.33f), Offset(w * 0.33f, w * 0.67f), sw, cap = StrokeCap.Round)
}

/**
 * Calls go through the canvas parameter. canvas.rotate limits the rotation to its block, so only
 * the highlight oval is tilted.
 */
private fun drawIconInfoGlass(canvas: DrawScope, color: Color) {
    val s = canvas.size.width
    // The ring of radius 0.42 s is stroked at 0.08 s, so its outer edge reaches 0.46 s from the
    // centre.
    val r = s * 0.42f

    // Полупрозрачная заливка круга и контур
    canvas.drawCircle(
        color = color.copy(alpha = 0.15f),
        radius = r,
    )
    canvas.drawCircle(color = color, radius = r, style = Stroke(s * 0.08f))

    // Блик
    canvas.rotate(-25f, pivot = Offset(s * 0.36f, s * 0.28f)) {
        drawOval(Color.White.copy(alpha = 0.35f), topLeft = Offset(s * 0.23f, s * 0.22f), size = Size(s * 0.25f, s * 0.11f))
    }

    // Точка над i
    canvas.drawCircle(color = color, radius = s * 0.06f, center = Offset(s * 0.5f, s * 0.33f))
    // Вертикальная линия
    canvas.drawLine(color = color, start = Offset(s * 0.5f, s * 0.46f), end = Offset(s * 0.5f, s * 0.7f), strokeWidth = s * 0.095f, cap = StrokeCap.Round)
}

/**
 * Each bar draws a faint track in color from 0.14 to 0.86 s, then a fixed-colour fill from the
 * left, then a knob with a fill and an outline. The top bar fills to 0.62 s with its knob at 0.64
 * s. The bottom bar fills to 0.38 s with its knob at 0.38 s.
 */
private fun drawIconLimitsGaugeGlass(canvas: DrawScope, color: Color) {
    val s = canvas.size.width
    val cap = StrokeCap.Round
    // The fill width of 0.095 s is wider than the 0.085 s track, so the filled part stands out
    // over it.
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
    // At 16.dp and density 2, s = 32 px, so the knob radius is 4 px and the track runs from 4.48
    // to 27.52 px.
    canvas.drawCircle(color = Color(0xFF059669), s * 0.125f, center = Offset(s * 0.64f, yTop), style = Stroke(s * 0.06f))

    canvas.drawLine(color.copy(alpha = 0.3f), Offset(s * 0.14f, yBot), Offset(s * 0.86f, yBot), strokeWidth = s * 0.085f, cap = cap)
    canvas.drawLine(Color(0xFFF59E0B), Offset(s * 0.14f, yBot), Offset(s * 0.38f, yBot), strokeWidth = sw, cap = cap)
    canvas.drawCircle(color = Color(0xFFFDE68A), s * 0.125f, center = Offset(s * 0.38f, yBot))
    canvas.drawCircle(color = Color(0xFFD97706), s * 0.125f, center = Offset(s * 0.38f, yBot), style = Stroke(s * 0.06f))
}

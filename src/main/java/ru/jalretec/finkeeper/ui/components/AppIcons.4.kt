package ru.jalretec.finkeeper.ui.components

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

// Draws the fixed calendar icon: a glass-like body with an outline, a header, two pins and a circular arrow.
// All coordinates are scaled by the canvas width.
private fun DrawScope.drawFixedCalendarGlassIcon() {
    // Every coordinate is a fraction of the width only, so a non-square canvas still draws a
    // square icon sized by its width and ignores the height.
    val s = size.width
    // The body spans 0.12s to 0.88s on both axes, for example 12 to 88 px when s is 100.
    val l = s * 0.12f
    val t = s * 0.2f
    val w = s * 0.76f
    val h = s * 0.68f
    val cr = CornerRadius(s * 0.18f, s * 0.18f)

    val accent = Color(0xFF6EE7B7)
    val midAccent = Color(0xFF10B981)
    val darkAccent = Color(0xFF047857)

    // The body, header, arc and arrow all share this one gradient, so each picks up the colour at
    // its own position along the body's diagonal.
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

    // The fill goes first so that the outline drawn next sits on top of it.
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

    // The 0.18s curve matches the body's corner radius, so the header follows the rounded top. The
    // band ends at t + 0.24s, which is 0.44s.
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
    drawOval(
        color = Color.White.copy(alpha = 0.35f),
        topLeft = Offset(s * 0.2f, s * 0.25f),
        size = Size(s * 0.28f, s * 0.09f)
    )

    val ringColor = Color(0xFFD1FAE5)
    val ringStroke = Stroke(width = s * 0.04f)
    // Each pin is filled, then outlined in the same rectangle. The pins run from 0.11s to 0.27s,
    // crossing the body's top edge at 0.2s, and sit mirrored about the centre, since 0.29 + 0.71 =
    // 1.0.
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

    val arcRect = Rect(s * 0.38f, s * 0.52f, s * 0.63f, s * 0.77f)
    // The sweep starts at 160° and ends at 410°, which is 50°, leaving a 110° gap.
    drawArc(
        brush = outerStroke,
        startAngle = 160f,
        sweepAngle = 250f,
        useCenter = false,
        topLeft = arcRect.topLeft,
        size = arcRect.size,
        style = Stroke(width = s * 0.07f, cap = StrokeCap.Round)
    )
    // The path is left open, so the stroke draws only the two arrowhead sides.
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

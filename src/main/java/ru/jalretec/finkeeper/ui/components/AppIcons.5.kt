package ru.jalretec.finkeeper.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Glass-styled manual-confirm icon: a tinted disc with a gradient ring and a raised hand.
internal fun DrawScope.drawManualConfirmGlass() {
    // All geometry scales from the width alone, so a non-square draw area stretches nothing but
    // may clip vertically; callers are expected to give a square size.
    val s = size.width
    drawCircle(
        Brush.linearGradient(listOf(Color(0x66FDE68A), Color(0x38D97706))), radius = s * 0.44f,
    )
    // Same radius as the fill, so the ring's stroke straddles the disc edge: half of the 0.075
    // width (0.0375 of s) falls outside, reaching 0.4775 of s from center.
    drawCircle(
        Brush.linearGradient(listOf(Color(0xFFFDE68A), Color(0xFFF59E0B))),
        radius = s * 0.44f, style = Stroke(s * 0.075f),
    )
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
    // The pale fill goes first so the darker outline drawn next sits on top of its edge.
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
    // Each pair is the unit's top edge as a fraction of width and its status dot color; with
    // height 0.28 the units span 0.17–0.45 and 0.55–0.83, leaving a 0.10 gap.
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
        // Dot and slot line share the vertical center top + 0.14, half the unit height.
        drawCircle(
            dot, radius = s * 0.055f, center = Offset(s * 0.3f, s * top + s * 0.14f),
        )
        drawLine(
            emerald, Offset(s * 0.43f, s * top + s * 0.14f),
            Offset(s * 0.73f, s * top + s * 0.14f), s * 0.06f, cap = StrokeCap.Round,
        )
    }
}

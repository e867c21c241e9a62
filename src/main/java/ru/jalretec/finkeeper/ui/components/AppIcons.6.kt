package ru.jalretec.finkeeper.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

// Private drawing helpers that paint the pen, trash and close-cross icons onto a canvas,
// scaled to its width.
private fun DrawScope.editPenMark(color: Color) {
    // Every coordinate is a fraction of the width only, so the mark assumes a square canvas; a
    // taller canvas leaves it pinned to the top.
    val w = size.width
    val sw = w * 0.082f
    val pen = Path().apply {
        moveTo(w * 0.64f, w * 0.18f)
        lineTo(w * 0.82f, w * 0.36f)
        lineTo(w * 0.37f, w * 0.8f)
        lineTo(w * 0.17f, w * 0.83f)
        lineTo(w * 0.2f, w * 0.63f)
        close()
    }
    // The translucent fill is drawn before the outline so the full-strength stroke stays on top
    // and keeps crisp edges.
    drawPath(pen, color = color.copy(alpha = 0.16f))
    drawPath(
        pen,
        color = color,
        style = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
    // This line sits inside the pen body, parallel to the tip edge, and spans its full width.
    drawLine(color, Offset(w * 0.54f, w * 0.28f), Offset(w * 0.72f, w * 0.46f), sw * 0.9f, cap = StrokeCap.Round)
    // The faded underline at 0.9 lies below the lowest pen point at 0.83, so the two never
    // overlap.
    drawLine(
        color.copy(alpha = 0.42f),
        Offset(w * 0.17f, w * 0.9f),
        Offset(w * 0.8f, w * 0.9f),
        sw * 0.85f,
        cap = StrokeCap.Round
    )
}

private fun DrawScope.trashMark(color: Color) {
    val w = size.width
    val sw = w * 0.08f
    val round = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val handle = Path().apply {
        moveTo(w * 0.37f, w * 0.24f)
        quadraticBezierTo(w * 0.37f, w * 0.15f, w * 0.46f, w * 0.15f)
        lineTo(w * 0.54f, w * 0.15f)
        quadraticBezierTo(w * 0.63f, w * 0.15f, w * 0.63f, w * 0.24f)
    }
    drawPath(handle, color, style = round)
    // The lid line reaches past the bin top (0.18 to 0.82 against 0.27 to 0.73), so it overhangs
    // both sides.
    drawLine(color, Offset(w * 0.18f, w * 0.27f), Offset(w * 0.82f, w * 0.27f), sw, cap = StrokeCap.Round)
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
    drawLine(color, Offset(w * 0.42f, w * 0.43f), Offset(w * 0.44f, w * 0.71f), sw * 0.85f, cap = StrokeCap.Round)
    drawLine(color, Offset(w * 0.58f, w * 0.43f), Offset(w * 0.56f, w * 0.71f), sw * 0.85f, cap = StrokeCap.Round)
}

private fun DrawScope.closeCrossMark(color: Color) {
    val w = size.width
    val sw = w * 0.095f
    // With no center given, the circle centers on the canvas; a radius of 0.42w leaves a 0.08w
    // margin inside the edge.
    drawCircle(color.copy(alpha = 0.1f), radius = w * 0.42f)
    drawLine(color, Offset(w * 0.33f, w * 0.33f), Offset(w * 0.67f, w * 0.67f), sw, cap = StrokeCap.Round)
    drawLine(color, Offset(w * 0.67f, w * 0.33f), Offset(w * 0.33f, w * 0.67f), sw, cap = StrokeCap.Round)
}

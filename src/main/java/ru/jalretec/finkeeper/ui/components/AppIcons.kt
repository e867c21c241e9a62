package ru.jalretec.finkeeper.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Schedule: clock face. */
@Composable
fun IconScheduleGlass(size: androidx.compose.ui.unit.Dp = 18.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        val s = GlassStroke
        val g = GlassPalette
        val w = this.size.width
        val h = this.size.height
        // The radius comes from the shorter side so the face stays round and inside a non-square
        // canvas. The 0.36 factor leaves room for the outline stroke.
        val r = minOf(w, h) * 0.36f
        // The fill is drawn before the outline so the outline stays on top.
        drawCircle(g.blueTint, radius = r, center = center)
        drawCircle(g.glassHi, radius = r, center = center, style = s)
        // clock hands
        drawLine(g.glassHi, center, Offset(center.x, center.y - r * 0.6f), 1.4f)
        drawLine(g.glassHi, center, Offset(center.x + r * 0.45f, center.y), 1.4f)
    }
}

/** No-frame calendar for fixed payments. */
@Composable
fun IconFixedCalendarGlass(size: androidx.compose.ui.unit.Dp = 22.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        val s = GlassStroke
        val g = GlassPalette
        val w = this.size.width
        val h = this.size.height
        // Inner card (no outer shell)
        drawRect(
            g.blueTint, Offset(w * 0.2f, h * 0.28f),
            androidx.compose.ui.geometry.Size(w * 0.6f, h * 0.55f),
        )
        // This outlines the same rectangle as the fill above.
        drawRect(
            g.glassHi, Offset(w * 0.2f, h * 0.28f),
            androidx.compose.ui.geometry.Size(w * 0.6f, h * 0.55f), style = s,
        )
        // header line
        drawLine(g.glassHi, Offset(w * 0.2f, h * 0.40f), Offset(w * 0.8f, h * 0.40f), 1.1f)
        // hooks
        drawLine(g.glassHi, Offset(w * 0.34f, h * 0.22f), Offset(w * 0.34f, h * 0.34f), 1.4f)
        drawLine(g.glassHi, Offset(w * 0.66f, h * 0.22f), Offset(w * 0.66f, h * 0.34f), 1.4f)
        // dot = fixed indicator
        drawCircle(g.blue, radius = w * 0.05f, center = Offset(w * 0.5f, h * 0.58f))
    }
}

/** Manual confirmation: checkbox square with a small pencil. */
@Composable
fun IconManualConfirmGlass(size: androidx.compose.ui.unit.Dp = 15.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        val s = GlassStroke
        val g = GlassPalette
        val w = this.size.width
        val h = this.size.height
        drawRoundRect(
            g.glassLo, Offset(w * 0.12f, h * 0.30f),
            androidx.compose.ui.geometry.Size(w * 0.55f, h * 0.55f),
            cornerRadius = innerR(w, h), style = s,
        )
        // pencil
        drawLine(g.glassHi, Offset(w * 0.60f, h * 0.64f), Offset(w * 0.88f, h * 0.36f), 1.8f)
        // Both pencil strokes end at (0.88w, 0.36h), which forms the tip. The dot below marks the
        // other end of the shaft.
        drawLine(g.glassHi, Offset(w * 0.78f, h * 0.46f), Offset(w * 0.88f, h * 0.36f), 1.8f)
        drawCircle(g.blue, radius = w * 0.045f, center = Offset(w * 0.60f, h * 0.64f))
    }
}

/** Server node: compact cloud sync mark. */
@Composable
fun IconServerNodeGlass(size: androidx.compose.ui.unit.Dp = 18.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        val s = GlassStroke
        val g = GlassPalette
        val w = this.size.width
        val h = this.size.height
        // Cloud silhouette built from circles + baseline bar — no rounded rectangle shell
        val cx = w * 0.5f
        val cy = h * 0.54f
        // r is 18% of the shorter side. The left circle's edge sits at cx - 1.8r and the right
        // one's at cx + 2.2r, so the cloud spans 4r, or 72% of the width. On a 36px canvas r is
        // about 6.5px and the span about 26px.
        val r = minOf(w, h) * 0.18f
        drawCircle(g.blueTint, radius = r, center = Offset(cx - r * 0.8f, cy))
        drawCircle(g.blueTint, radius = r * 1.1f, center = Offset(cx + r * 0.1f, cy - r * 0.3f))
        drawCircle(g.blueTint, radius = r, center = Offset(cx + r * 1.2f, cy))
        // This bar fills the gap under the circle centres to give the fill a flat bottom. It spans
        // cx - 1.75r to cx + 1.55r, which stays inside the outer circles' edges.
        drawRoundRect(
            g.blueTint, Offset(cx - r * 1.75f, cy + r * 0.1f),
            androidx.compose.ui.geometry.Size(r * 3.3f, r * 0.9f),
            cornerRadius = innerR(w, h),
        )
        // cloud strokes
        drawCircle(g.glassHi, radius = r, center = Offset(cx - r * 0.8f, cy), style = s)
        drawCircle(g.glassHi, radius = r * 1.1f, center = Offset(cx + r * 0.1f, cy - r * 0.3f), style = s)
        drawCircle(g.glassHi, radius = r, center = Offset(cx + r * 1.2f, cy), style = s)
        drawLine(g.glassHi, Offset(cx - r * 0.8f, cy + r * 0.5f), Offset(cx + r * 1.2f, cy + r * 0.5f), 1.2f)
        // upload arrow
        drawLine(g.glassHi, Offset(cx, cy + r * 0.45f), Offset(cx, cy - r * 0.05f), 1.5f)
        drawLine(g.glassHi, Offset(cx - r * 0.25f, cy + r * 0.15f), Offset(cx, cy - r * 0.05f), 1.5f)
        drawLine(g.glassHi, Offset(cx + r * 0.25f, cy + r * 0.15f), Offset(cx, cy - r * 0.05f), 1.5f)
    }
}

@Composable
fun IconInfoGlass(color: Color, size: androidx.compose.ui.unit.Dp = 18.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        val w = this.size.width
        val stroke = 1.5f
        // On a 36px canvas, cr is about 2.9px and the bar is about 9.2px long. The bar extends 1.6
        // × cr each way, so it pokes out past the ring.
        val cr = 0.08f * w
        drawCircle(color, radius = cr, center = center, style = Stroke(stroke))
        drawLine(color, Offset(center.x, center.y - cr * 1.6f), Offset(center.x, center.y + cr * 1.6f), stroke)
    }
}

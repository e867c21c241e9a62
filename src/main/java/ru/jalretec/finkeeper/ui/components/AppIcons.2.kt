package ru.jalretec.finkeeper.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Each icon draws itself on a canvas sized by the given size.
@Composable
fun IconLimitsGaugeGlass(
    color: Color,
    size: Dp = 16.dp,
    modifier: Modifier = Modifier,
) {
    // The size is appended after the caller's modifier, so the drawing area follows the size
    // parameter unless that modifier already fixes a size.
    Canvas(modifier = modifier.size(size)) {
    }
}

/**
 * Default edge is 18 dp, shared with IconTrash and IconCloseCross.
 */
@Composable
fun IconEditPen(
    color: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
    }
}

@Composable
fun IconTrash(
    color: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
    }
}

@Composable
fun IconCloseCross(
    color: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
    }
}

/**
 * Default edge is 26 dp, the largest here.
 */
@Composable
fun IconChevronLeft(
    color: Color,
    size: Dp = 26.dp,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(size)) {
    }
}

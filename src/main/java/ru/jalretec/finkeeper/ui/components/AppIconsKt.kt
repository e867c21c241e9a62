@file:JvmName("AppIconsKt")

package ru.jalretec.finkeeper.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Chevron ">" вправо. */
@Composable
fun IconChevronRight(
    color: Color,
    size: Dp = 26.dp,
    modifier: Modifier = Modifier,
) {
    // Keyed only on color: size is not captured, because the drawing reads its bounds from the
    // DrawScope, so a size change needs no new lambda.
    val onDraw = remember(color) {
        { scope: DrawScope -> `IconChevronRight_vJenqF0$lambda$0$0`(color, scope) }
    }
    // The size modifier is applied after the caller's modifier, so it overrides any earlier size
    // the caller set.
    Canvas(modifier = modifier.size(size), onDraw = onDraw)
}

/** Chevron раскрытия. */
@Composable
fun IconExpandChevron(
    color: Color,
    size: Dp = 18.dp,
    modifier: Modifier = Modifier,
) {
    // Same caching rule as above: a new lambda is made only when color changes.
    val onDraw = remember(color) {
        { scope: DrawScope -> `IconExpandChevron_vJenqF0$lambda$0$0`(color, scope) }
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
        { scope: DrawScope -> `IconDragGrip_vJenqF0$lambda$0$0`(color, scope) }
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
        { scope: DrawScope -> `IconPlus_vJenqF0$lambda$0$0`(color, scope) }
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
    // Both visible and color are keys, so toggling visibility rebuilds the draw lambda; dropping
    // visible would keep drawing the old state.
    val onDraw = remember(visible, color) {
        { scope: DrawScope -> `IconEyeToggle_BazWgJc$lambda$0$0`(color, visible, scope) }
    }
    Canvas(modifier = modifier.size(size), onDraw = onDraw)
}

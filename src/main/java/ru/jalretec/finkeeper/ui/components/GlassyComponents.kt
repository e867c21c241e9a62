/*
 * Provides two translucent "glass" components, a card and a pill-shaped button, plus a private
 * helper for the button's label. Both choose their alpha values by checking whether the theme
 * background's luminance is below 0.5, which they treat as a dark theme. Each component stacks
 * modifiers in a fixed order: a drawBehind outline, then clip, then a gradient background, then a
 * border. The button adds clickable last. Both button styles render their label through
 * ButtonContent, which swaps the label for a spinner while loading.
 */
package ru.jalretec.finkeeper.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun GlassyCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(24.dp),
    baseColor: Color = MaterialTheme.colorScheme.surface,
    highlightColor: Color = Color.White.copy(alpha = 0.2f),
    content: @Composable () -> Unit
) {
    // The threshold of 0.5 splits themes into dark and light, and that choice picks every alpha
    // below.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // The gradient radiates from the top-left corner with an 800-pixel radius. Its first stop is
    // the highlight blended onto a semi-opaque base, so the corner looks lighter without showing
    // pure white.
    val bgBrush = Brush.radialGradient(
        colors = listOf(
            // В центре лёгкое осветление поверхности без белого пятна.
            highlightColor
                .copy(alpha = if (isDark) 0.14f else 0.18f)
                .compositeOver(baseColor.copy(alpha = if (isDark) 0.78f else 0.88f)),
            baseColor.copy(alpha = if (isDark) 0.75f else 0.88f),
            baseColor.copy(alpha = if (isDark) 0.88f else 0.96f)
        ),
        center = Offset(0f, 0f), // Центр свечения в левом верхнем углу
        radius = 800f // Радиус распространения света
    )

    // This gradient runs from the top-left toward an infinite offset, so it spans the whole card
    // diagonally. The .border call further down uses it.
    val borderBrush = Brush.linearGradient(
        colors = listOf(
            Color.White.copy(alpha = if (isDark) 0.30f else 0.20f),
            Color.White.copy(alpha = 0.05f),
            baseColor.copy(alpha = 0.1f)
        ),
        start = Offset.Zero,
        end = Offset.Infinite
    )

    Box(
        modifier = modifier
            .drawBehind {
                // This local val shadows the outer borderBrush only inside this lambda, so .border
                // below still receives the diagonal gradient.
                val borderBrush = Brush.horizontalGradient(
                    listOf(
                        Color.White.copy(alpha = 0.05f),
                        Color.Transparent
                    )
                )

                // The outline always uses 24dp corners, whatever shape is passed. Because
                // drawBehind comes before clip in the chain, this stroke is not cut by the shape.
                drawRoundRect(
                    brush = borderBrush,
                    cornerRadius = CornerRadius(24.dp.toPx()),
                    style = Stroke(width = 1f)
                )
            }
            .clip(shape)
            .background(bgBrush)
            .border(width = 1.dp, brush = borderBrush, shape = shape)
    ) {
        content()
    }
}

@Composable
fun GlassyButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    icon: @Composable (() -> Unit)? = null,
    style: GlassyButtonStyle? = GlassyButtonStyle.Glassy,
    color: Color = MaterialTheme.colorScheme.primary,
    textColor: Color = Color.White,
    textStyle: TextStyle = MaterialTheme.typography.titleMedium
) {
    // A value of 50 means 50 percent of the smaller side, which gives a pill shape.
    val shape = RoundedCornerShape(50)
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // Only Solid takes this branch, so Glassy and null both fall through to the glassy rendering.
    if (style == GlassyButtonStyle.Solid) {
        // In dark themes, a white border that fades downward is added on top of the caller's
        // modifier. Light themes keep the modifier unchanged.
        val solidModifier = modifier.then(
            if (isDark) Modifier.border(
                1.dp,
                Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.3f), Color.Transparent)),
                shape
            ) else Modifier
        )
        val colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = textColor,
            disabledContainerColor = color.copy(alpha = 0.5f),
            disabledContentColor = textColor.copy(alpha = 0.5f)
        )

        // The button is disabled while loading, so taps can't repeat during a pending action.
        Button(
            onClick = onClick,
            modifier = solidModifier,
            enabled = enabled && !isLoading,
            shape = shape,
            colors = colors,
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp, pressedElevation = 2.dp)
        ) {
            ButtonContent(text, isLoading, textColor, icon, textStyle)
        }
    } else {
        // Светлый текст в светлой теме требует более плотной заливки и рамки;
        // отключённая кнопка бледнее по заливке (x0.45) и тексту.
        val needsHighContrastLightFill = !isDark && textColor.luminance() > 0.7f
        // Light text in a light theme needs a dense fill. White text gives baseAlpha 0.8, while
        // darker text gives 0.42.
        val lightModeBaseAlpha = if (textColor.luminance() > 0.7f) 0.8f else 0.42f
        val baseAlpha = if (isDark) 0.15f else lightModeBaseAlpha
        // Disabling scales the fill to 45 percent. For example, a dark theme gives 0.15 × 0.45 =
        // 0.0675.
        val alpha = if (enabled) baseAlpha else baseAlpha * 0.45f
        
        val lightBorderAlpha = if (textColor.luminance() > 0.7f) 0.65f else 0.5f
        val borderAlpha = if (isDark) 0.4f else lightBorderAlpha
        
        // The top stop is 0.12 more opaque, capped at 0.96. In a light theme with white text this
        // gives 0.92 over 0.8, and disabled gives 0.48 over 0.36.
        val bgBrush = Brush.verticalGradient(listOf(color.copy(alpha = (alpha + 0.12f).coerceAtMost(0.96f)), color.copy(alpha = alpha)))

        val glassyModifier = modifier
            .drawBehind {
                // «Стеклянный» верхний блик.
                val topHighlight = Brush.verticalGradient(
                    listOf(
                        Color.White.copy(alpha = if (needsHighContrastLightFill) 0.22f else 0.10f),
                        Color.Transparent
                    )
                )
                // A corner radius of half the height matches the pill shape when the button is
                // wider than it is tall.
                drawRoundRect(
                    brush = topHighlight,
                    cornerRadius = CornerRadius(size.height / 2),
                    style = Stroke(width = 2f)
                )
            }
            .clip(shape)
            .background(bgBrush)
            .border(1.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = borderAlpha), color.copy(alpha = if (needsHighContrastLightFill) 0.35f else 0.15f))), shape)
            .clickable(enabled = enabled && !isLoading, onClick = onClick)

        Box(modifier = glassyModifier, contentAlignment = Alignment.Center) {
            // copy replaces the alpha rather than multiplying it, so disabled text is always 0.55
            // alpha, even if textColor was already translucent.
            val effectiveTextColor = if (enabled) textColor else textColor.copy(alpha = 0.55f)
            ButtonContent(text, isLoading, effectiveTextColor, icon, textStyle)
        }
    }
}

@Composable
private fun ButtonContent(
    text: String,
    isLoading: Boolean,
    textColor: Color,
    icon: @Composable (() -> Unit)?,
    textStyle: TextStyle
) {
    // While loading, a 24dp spinner in the text colour replaces both the icon and the text.
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = textColor,
            strokeWidth = 2.dp
        )
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // When an icon is given, it is followed by an 8dp gap before the text.
            if (icon != null) {
                icon()
                Spacer(Modifier.size(8.dp))
            }
            Text(
                text = text,
                color = textColor,
                style = textStyle
            )
        }
    }
}

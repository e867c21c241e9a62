package ru.jalretec.finkeeper.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Немедленная установка [dragOffset] в [target] (снэпом, не анимацией).
 */
private suspend fun snapDragOffset(dragOffset: Animatable<Float, AnimationVector1D>, target: Float) {
    // Jumps without animation and cancels any running animation on dragOffset.
    dragOffset.snapTo(target)
}

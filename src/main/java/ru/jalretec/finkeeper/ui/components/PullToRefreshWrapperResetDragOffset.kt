/*
 * Suspends while animating the drag offset back to zero, using the default animation spec.
 */
package ru.jalretec.finkeeper.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Анимирует возврат смещения перетаскивания [dragOffset] к 0.
 */
private suspend fun resetDragOffset(dragOffset: Animatable<Float, AnimationVector1D>) {
    // Another animation or snap on the same Animatable cancels this call before it reaches zero.
    dragOffset.animateTo(0f)
}

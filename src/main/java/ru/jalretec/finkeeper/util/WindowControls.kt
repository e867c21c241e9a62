/*
 * Lets a window built with Compose be moved by dragging inside a chosen area. The window and its
 * callbacks come from LocalWindowControls, whose default has no window, and without a window the
 * drag handler does nothing.
 */
package ru.jalretec.finkeeper.util

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Window

data class WindowControls(
    val onClose: () -> Unit,
    val onMinimize: () -> Unit,
    val onToggleFullscreen: () -> Unit,
    val window: Window? = null,
)

val LocalWindowControls = staticCompositionLocalOf { WindowControls({}, {}, {}) }

/** Dragging on any spot of [content] that does not take the drag itself moves the window. */
@Composable
fun DraggableArea(content: @Composable () -> Unit) {
    val window = LocalWindowControls.current.window
    Box(
        Modifier.pointerInput(window) {
            // pointerInput is keyed on the window, so providing one later restarts this block with
            // dragging enabled.
            if (window == null) return@pointerInput
            // Screen coordinates come from MouseInfo rather than the drag offsets, because moving
            // the window shifts the local coordinates under the pointer.
            var pointerStart = Point()
            var windowStart = Point()
            detectDragGestures(
                onDragStart = {
                    pointerStart = MouseInfo.getPointerInfo()?.location ?: pointerStart
                    windowStart = window.location
                },
            ) { change, _ ->
                change.consume()
                val pointer = MouseInfo.getPointerInfo()?.location ?: return@detectDragGestures
                // For example, a pointer that starts at (500, 300) with the window at (100, 50)
                // and moves to (520, 310) puts the window at (120, 60).
                window.setLocation(windowStart.x + pointer.x - pointerStart.x, windowStart.y + pointer.y - pointerStart.y)
            }
        },
    ) { content() }
}

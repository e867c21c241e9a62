package ru.jalretec.finkeeper.util

import java.awt.GraphicsEnvironment

fun isDesktop(): Boolean = true

/** The OS scale of the default screen (e.g. 1.5 for 150 %), null when it cannot be read. */
fun detectSystemUiScale(): Float? = runCatching {
    GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
        .defaultTransform.scaleX.toFloat()
}.getOrNull()?.takeIf { it > 0f }

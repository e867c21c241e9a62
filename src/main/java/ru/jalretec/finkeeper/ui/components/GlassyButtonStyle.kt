package ru.jalretec.finkeeper.ui.components

/**
 * Стиль кнопки.
 *
 * - `Solid` — кнопка со сплошной заливкой.
 * - `Glassy` — «стеклянная» кнопка.
 */
enum class GlassyButtonStyle {
    /**
     * Declaration order fixes ordinals, so reordering changes any stored ordinal.
     */
    Solid,
    Glassy,
}

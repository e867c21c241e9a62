/*
 * Names the five theme palettes, from Light through BlueOcean, as fixed enum constants.
 */
package ru.jalretec.finkeeper.ui.theme

enum class ThemePalette {
    Light,
    Dark,
    Cyberpunk,
    DarkNight,
    BlueOcean
}

package ru.jalretec.finkeeper.ui

import kotlin.math.abs

/**
 * Масштаб интерфейса приложения.
 *
 * Множитель шрифтов/отступов/размеров компонентов, задаётся дискретной шкалой значений.
 */
object UiScale {
    /**
     * MIN and MAX must equal the first and last entries of steps, or clamping could allow values
     * no step reaches.
     */
    const val MIN: Float = 0.8f
    const val MAX: Float = 2.0f
    const val DEFAULT: Float = 1.0f

    /** Дискретные значения шкалы масштаба. */
    val steps: List<Float> = listOf(0.8f, 0.9f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

    /** Ближайший к [value] шаг шкалы (значение сначала ограничивается диапазоном [MIN]..[MAX]). */
    fun nearestStep(value: Float): Float {
        // Clamping first means out-of-range input maps to an end step, e.g. 3.0 gives 2.0.
        val clamped = value.coerceIn(MIN, MAX)
        // On a tie, minBy keeps the earlier, smaller step.
        return steps.minBy { abs(it - clamped) }
    }
}

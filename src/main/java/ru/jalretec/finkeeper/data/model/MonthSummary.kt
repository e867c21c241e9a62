/*
 * Carries a month's actual, planned and forecast money totals as one kotlinx-serializable value.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to 0.0, so JSON that lacks any of these keys still decodes.
 */
@Serializable
data class MonthSummary(
    val income: Double = 0.0,
    val expenses: Double = 0.0,
    val savings: Double = 0.0,
    val balance: Double = 0.0,
    @SerialName("plannedExpenses")
    val plannedExpenses: Double = 0.0,
    @SerialName("plannedIncomes")
    val plannedIncomes: Double = 0.0,
    @SerialName("forecastExpenses")
    val forecastExpenses: Double = 0.0,
    @SerialName("forecastBalance")
    val forecastBalance: Double = 0.0
)

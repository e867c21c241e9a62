/*
 * Serializable per-month income, expense and balance figures for the trend, plus the cumulative
 * balance reply.
 */
package ru.jalretec.finkeeper.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TrendItem(
    val year: Int,
    val month: Int,
    val income: Double = 0.0,
    val expenses: Double = 0.0,
    val balance: Double = 0.0
)

@Serializable
data class CumulativeBalanceResponse(
    val cumulativeBalance: Double = 0.0
)

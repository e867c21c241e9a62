/*
 * Enumerates nine kinds of stored record, each paired with a lowercase snake_case string for its
 * textual form.
 */
package ru.jalretec.finkeeper.data.local.model

enum class EntityType(val value: String) {
    CATEGORY("category"),
    INCOME_SOURCE("income_source"),
    MONTH("month"),
    INCOME("income"),
    EXPENSE("expense"),
    BUDGET("budget"),
    SAVINGS_GOAL("savings_goal"),
    SAVINGS_TRANSACTION("savings_transaction"),
    PLANNED_OVERRIDE("planned_override"),
}

/*
 * Exception carrying a status code and message, plus an optional string error code and the JSON
 * element of the response when one is given.
 */
package ru.jalretec.finkeeper.data.remote

import kotlinx.serialization.json.JsonElement

class ApiException(
    val statusCode: Int,
    override val message: String,
    val code: String? = null,
    val originalResponse: JsonElement? = null,
) : Exception(message) {
    /**
     * Known values for code; compare against these, remembering that code may be null.
     */
    companion object {
        /** Ключ идемпотентности использован повторно. */
        const val CODE_IDEMPOTENCY_KEY_REUSED = "IDEMPOTENCY_KEY_REUSED"

        /** Цель накоплений не пуста. */
        const val CODE_SAVINGS_GOAL_NOT_EMPTY = "SAVINGS_GOAL_NOT_EMPTY"

        /** Запись не существует. */
        const val CODE_RECORD_NOT_FOUND = "RECORD_NOT_FOUND"
    }
}

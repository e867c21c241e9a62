/*
 * Implements every AnalyticsTracker method with an empty body, so all screens, events, errors and
 * user ids are discarded.
 */
package ru.jalretec.finkeeper.data.analytics

/**
 * Реализация [AnalyticsTracker], которая ничего не делает.
 */
object NoOpAnalyticsTracker : AnalyticsTracker {
    override fun logScreen(screenName: String) {}
    /**
     * The empty params default comes from the interface declaration, so callers may still omit it.
     */
    override fun logEvent(name: String, params: Map<String, Any?>) {}
    override fun logError(throwable: Throwable, context: String) {}
    override fun setUserId(userId: Long?) {}
}

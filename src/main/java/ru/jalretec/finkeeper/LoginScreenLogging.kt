/*
 * Reports a screen view named "login" through the given analytics tracker.
 */
package ru.jalretec.finkeeper

import ru.jalretec.finkeeper.data.analytics.AnalyticsTracker

fun logLoginScreen(analyticsTracker: AnalyticsTracker) {
    analyticsTracker.logScreen("login")
}

@file:JvmName("AnalyticsTrackerKt")

package ru.jalretec.finkeeper.data.analytics

import java.util.concurrent.CancellationException

// Простые имена классов безобидных исключений.
private val BENIGN_SIMPLE_NAMES = setOf(
    "CancellationException",
    "JobCancellationException",
    "ChildCancelledException",
    "UnknownHostException",
    "SocketTimeoutException",
    "ConnectException",
    "NoRouteToHostException",
    "HttpRequestTimeoutException",
    "ConnectTimeoutException",
    "UnresolvedAddressException",
    "GaiException",
)

/**
 * Returns true if [throwable] is a known benign control-flow or network exception.
 *
 * Examines the exception and up to 4 of its causes, matching by simple class name
 * and by substrings of the qualified class name.
 */
fun isBenignAnalyticsThrowable(throwable: Throwable): Boolean {
    // The depth limit also stops a cause chain that loops back on itself.
    var current: Throwable? = throwable
    var depth = 0
    // This checks the throwable itself plus up to 4 causes, so a benign cause wrapped 5 times is
    // not recognised.
    while (current != null && depth < 5) {
        // A coroutine CancellationException subclass matches here by type, before any name check.
        if (current is CancellationException) return true
        val sn = current::class.simpleName ?: ""
        // Anonymous and local classes have no qualified name. The empty string then matches no
        // substring.
        val qn = current::class.qualifiedName ?: ""
        if (sn in BENIGN_SIMPLE_NAMES ||
            qn.contains("CancellationException") ||
            qn.contains("SocketTimeoutException") ||
            qn.contains("UnknownHostException") ||
            qn.contains("ConnectException") ||
            qn.contains("NoRouteToHostException") ||
            qn.contains("HttpRequestTimeoutException") ||
            qn.contains("ConnectTimeoutException") ||
            qn.contains("SocketTimeoutException") ||
            qn.contains("UnresolvedAddressException") ||
            qn.contains("GaiException")
        ) return true
        // Benign means the whole chain is benign only if some link in the first five matches.
        // Other causes are ignored.
        current = current.cause
        depth++
    }
    return false
}

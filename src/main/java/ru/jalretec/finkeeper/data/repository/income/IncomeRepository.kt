package ru.jalretec.finkeeper.data.repository.income

// Exact name first, then a unique case-insensitive match, then a unique partial match.
internal fun <T> matchIncomeSourceByName(
    sources: List<T>,
    remoteName: String,
    nameOf: (T) -> String,
): T? {
    val exact = sources.firstOrNull { nameOf(it) == remoteName }
    if (exact != null) {
        return exact
    }

    val caseInsensitiveMatches = sources.filter { nameOf(it).equals(remoteName, ignoreCase = true) }
    // Two or more case-insensitive hits are ambiguous, so the search moves on to partial matching
    // instead.
    caseInsensitiveMatches.singleOrNull()?.let { return it }

    // Containment counts in either direction. A single hit wins, and none or several give null.
    val partialMatches = sources.filter {
        nameOf(it).contains(remoteName, ignoreCase = true) ||
            remoteName.contains(nameOf(it), ignoreCase = true)
    }
    return partialMatches.singleOrNull()
}

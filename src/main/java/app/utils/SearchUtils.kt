package app.utils

/** True when the value holds the query, ignoring case; a missing value matches nothing. */
fun matchesSearchQuery(value: String?, query: String): Boolean =
    value != null && value.contains(query.trim(), ignoreCase = true)
